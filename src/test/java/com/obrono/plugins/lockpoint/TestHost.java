/*
 * Starts an in-process host from a seed file and gives tests helpers to reach its beans, send raw
 * HTTP requests over a socket, plant and read checkout records, and read the mail the host writes
 * to a file. restart must run before any other helper, since they all read the static host field
 * or mailFile. The http method carries every network call: get, post, upload and links build on
 * it, and links also cuts one table row out of the returned HTML. lock and record both derive the
 * storage key through recordKey, so a planted record and a later read meet under the same key.
 */
package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.model.AttachmentBandanaData;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

import standin.StandInConfluence;

/**
 * Starts the stand-in host from the seed, on a free port with its jobs unscheduled, and drives it
 * over HTTP as a browser or WebDAV client would.
 */
public class TestHost {
    /**
     * Null until restart first runs, so calling bean, page, http or any helper built on them
     * before that throws NullPointerException.
     */
    public static StandInConfluence host;
    public static File mailFile;

    /** Stops the running host, if any, and starts a fresh one. */
    public static void restart() throws Exception {
        // Stops the previous test's host so that only one runs at a time; the new host below
        // starts from the seed again.
        if (host != null)
            host.stop();
        // A new temp file on each restart means mail() and mails() see only what was sent since
        // this restart; both properties are set before start is called.
        mailFile = File.createTempFile("mail", ".txt");
        mailFile.deleteOnExit();
        System.setProperty("standin.mailFile", mailFile.getPath());
        System.setProperty("standin.schedule", "false");
        // Port 0 lets the system pick a free port, which http reads back through host.getPort().
        host = StandInConfluence.start(0, "stubs/seed.json");
    }

    public static Object bean(String name) {
        return host.plugin.context.getBean(name);
    }

    public static AbstractPage page(String spaceKey, String title) {
        return ((PageManager) bean("pageManager")).getPage(spaceKey, title);
    }

    public static AbstractPage home() {
        return page("DOC", "Home");
    }

    /** A response: status, headers by lower-case name, body. */
    public static class Response {
        public int status;
        public final Map<String, String> headers = new HashMap<String, String>();
        public String body;
    }

    /** One HTTP/1.0 request; headers come as name, value pairs. */
    public static Response http(String user, String method, String path, byte[] body, String... headers) throws Exception {
        // The request uses HTTP/1.0 with no keep-alive, so the response is read until the stream
        // ends at -1 rather than by its Content-Length.
        try (Socket socket = new Socket("127.0.0.1", host.getPort())) {
            StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n");
            // The password equals the user name, so user bob sends the Base64 of "bob:bob".
            request.append("Authorization: Basic ").append(Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8))).append("\r\n");
            // Headers are read in pairs, so an odd count fails with ArrayIndexOutOfBoundsException
            // on the last name.
            for (int i = 0; i < headers.length; i += 2)
                request.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
            // Content-Length is always sent: 0 with no body, 1 for the "x" body the WebDAV tests
            // send.
            request.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            if (body != null)
                out.write(body);
            out.flush();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; )
                received.write(chunk, 0, n);
            String text = new String(received.toByteArray(), StandardCharsets.UTF_8);
            // The head ends at the first blank line; a reply without one leaves end at -1 and the
            // substring call throws.
            int end = text.indexOf("\r\n\r\n");
            String[] lines = text.substring(0, end).split("\r\n");
            Response response = new Response();
            // The status is the second space-separated token of the status line, so "HTTP/1.1 423
            // Locked" gives 423.
            response.status = Integer.parseInt(lines[0].split(" ")[1]);
            for (String line : Arrays.copyOfRange(lines, 1, lines.length))
                response.headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
            // Skips the four characters of the blank line; the body is decoded as UTF-8.
            response.body = text.substring(end + 4);
            return response;
        }
    }

    public static Response get(String user, String path) throws Exception {
        return http(user, "GET", path, null);
    }

    public static Response post(String user, String path, String form) throws Exception {
        // The form must already be URL-encoded, for example "a=1&b=x%20y".
        return http(user, "POST", path, form.getBytes(StandardCharsets.UTF_8), "Content-Type", "application/x-www-form-urlencoded");
    }

    /** A multipart post of one file in the given field, with more form fields as name, value pairs. */
    public static Response upload(String user, String path, String field, String fileName, String content, String... fields) throws Exception {
        // The extra fields each become their own part ahead of the file part; the boundary XX must
        // match the one named in the Content-Type header below.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            body.append("--XX\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        body.append("--XX\r\nContent-Disposition: form-data; name=\"").append(field).append("\"; filename=\"").append(fileName)
                .append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n--XX--\r\n");
        return http(user, "POST", path, body.toString().getBytes(StandardCharsets.UTF_8), "Content-Type", "multipart/form-data; boundary=XX");
    }

    /** The key AttachmentCheckout stores a page's file under. */
    public static String recordKey(AbstractPage page, String fileName) {
        // SHA-1 hex of "pageId:lower-cased name", so "Plan.DOCX" and "plan.docx" on page 42 both
        // hash "42:plan.docx" and share one record.
        return "com.obrono.plugins.lockpoint.checkout-data:" + DigestUtils.sha1Hex(page.getId() + ":" + fileName.toLowerCase());
    }

    /** Stores a checkout as a licensed run would have left it. */
    public static void lock(AbstractPage page, String fileName, String owner, boolean webDav, String... watchers) {
        // Writes the record straight through the manager, bypassing the plugin's checkout actions;
        // the checkout date is the current time.
        AttachmentBandanaData data = new AttachmentBandanaData();
        data.setPageID(page.getId());
        data.setFileName(fileName);
        data.setCheckedOutUsername(owner);
        data.setCheckedOutDate(System.currentTimeMillis());
        data.setCheckedOutWebDav(webDav);
        // The watchers go into a set, so repeated names collapse and no watchers give an empty
        // set.
        data.setNotifications(new HashSet<String>(Arrays.asList(watchers)));
        ((ObronoBandanaManager) bean("obronoBandanaManager")).set(page.getSpace(), recordKey(page, fileName), AttachmentBandanaData.class, data);
    }

    public static AttachmentBandanaData record(AbstractPage page, String fileName) {
        // Tests read a null result as no checkout stored for that file.
        return (AttachmentBandanaData) ((ObronoBandanaManager) bean("obronoBandanaManager")).get(page.getSpace(), recordKey(page, fileName), AttachmentBandanaData.class);
    }

    /** Every mail sent so far. */
    public static String mail() throws Exception {
        // Reads the whole file again on each call.
        return new String(Files.readAllBytes(mailFile.toPath()), StandardCharsets.UTF_8);
    }

    /** How often the text stands in the mail sent so far. */
    public static int mails(String text) throws Exception {
        // Counts occurrences that do not overlap.
        return StringUtils.countMatches(mail(), text);
    }

    /** The links the attachments page of Home shows the user for one file. */
    public static String links(String user, String fileName) throws Exception {
        // Always reads Home's attachments page, whatever page the file is on.
        String page = get(user, "/pages/viewpageattachments.action?pageId=" + home().getId()).body;
        // The row is found by its exact filename cell; the result runs from that cell up to the
        // row's closing tag, and a missing cell makes substring throw.
        int row = page.indexOf("<td class=\"filename\">" + fileName + "</td>");
        return page.substring(row, page.indexOf("</tr>", row));
    }
}
