// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.mail;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stand-in mail server: no SMTP server can be had here, so every mail goes to the log and,
 * when the setting standin.mailFile names one, is appended to that file.
 */
public class MailServer {
    private static final Logger log = LoggerFactory.getLogger(MailServer.class);

    public static synchronized void send(Email email) {
        String text = "To: " + email.getTo() + "\nSubject: " + email.getSubject() + "\n\n" + email.getBody() + "\n----\n";
        log.info("Sending mail\n" + text);
        String file = System.getProperty("standin.mailFile");
        if (file == null)
            return;
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
            out.write(text);
        } catch (IOException e) {
            log.error("Could not write mail to " + file + ": " + e);
        }
    }
}
