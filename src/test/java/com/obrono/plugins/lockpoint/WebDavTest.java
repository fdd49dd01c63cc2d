/*
 * Restarts the host before each test and checks, through WebDAV requests, how stored checkouts
 * gate writes: another user's checkout answers 423, the holder can still write, UNLOCK and MOVE
 * release the holder's WebDAV checkout, and once the startup bean is destroyed requests pass
 * unchecked. The last two tests call WebDavUtil directly, first on how request paths split into
 * segments and decode, then on how segments resolve to a page and attachment, with null for a bad
 * id, an unknown page, space or file, and eve's request in OPS.
 */
package com.obrono.plugins.lockpoint;

import static com.obrono.plugins.lockpoint.TestHost.*;
import static org.junit.Assert.*;

import com.obrono.plugins.lockpoint.webdav.WebDavUtil;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Test;

/** WebDAV through WebDavFilter, and the path rules it rests on. */
public class WebDavTest {
    /**
     * The WebDAV root of the DOC space; a file follows as page title and file name, so DOC plus
     * "Home/plan.docx".
     */
    private static final String DAV = "/plugins/servlet/confluence/default/Global/DOC/";
    /**
     * An exclusive write lock request, sent only by the test where the lock should reach the host.
     */
    private static final String LOCK_BODY = "<?xml version=\"1.0\"?><D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockinfo>";
    private AbstractPage home;

    @Before
    public void start() throws Exception {
        // A fresh host per test, so records planted by one test never meet the next.
        restart();
        home = home();
    }

    /**
     * Without a destination the request carries the one-byte body "x" that PUT stores; with one it
     * carries no body and an absolute Destination URL on this host and port, as MOVE and COPY
     * send.
     */
    private Response dav(String user, String method, String file, String destination) throws Exception {
        return destination == null ? http(user, method, DAV + file, "x".getBytes())
                : http(user, method, DAV + file, null, "Destination", "http://127.0.0.1:" + host.getPort() + DAV + destination);
    }

    @Test
    public void aFileCheckedOutByAnotherUserIsLocked() throws Exception {
        // Alice's checkout is marked as made over WebDAV.
        lock(home, "plan.docx", "alice", true);
        assertEquals(423, dav("bob", "PUT", "Home/plan.docx", null).status);
        assertEquals(423, dav("bob", "DELETE", "Home/plan.docx", null).status);
        assertEquals(423, dav("bob", "MOVE", "Home/plan.docx", "Archive/plan.docx").status);
        assertEquals(423, dav("bob", "LOCK", "Home/plan.docx", null).status);
        // The copy source is a file nobody holds, yet it is refused because the destination is
        // held.
        assertEquals(423, dav("bob", "COPY", "Home/notes.txt", "Home/plan.docx").status);
        // The seeded content is unchanged after every refused request.
        assertEquals("The plan", new String(home.getAttachmentNamed("plan.docx").getData()));
        // Copying out of a held file is allowed.
        assertEquals(201, dav("bob", "COPY", "Home/plan.docx", "Home/copy.docx").status);
        // The holder's PUT succeeds and replaces the content with "x".
        assertEquals(204, dav("alice", "PUT", "Home/plan.docx", null).status);
        assertEquals("x", new String(home.getAttachmentNamed("plan.docx").getData()));
    }

    @Test
    public void unlockReleasesOnlyTheUsersWebDavCheckout() throws Exception {
        lock(home, "plan.docx", "alice", true);
        lock(home, "notes.txt", "alice", false);
        // Bob's UNLOCK answers 204 but leaves alice's record in place.
        assertEquals(204, dav("bob", "UNLOCK", "Home/plan.docx", null).status);
        assertNotNull(record(home, "plan.docx"));
        assertEquals(204, dav("alice", "UNLOCK", "Home/plan.docx", null).status);
        assertNull(record(home, "plan.docx"));
        // The status is not checked; the point is that alice's non-WebDAV checkout survives her
        // WebDAV UNLOCK.
        dav("alice", "UNLOCK", "Home/notes.txt", null);
        assertNotNull(record(home, "notes.txt"));
        lock(home, "notes.txt", "eve", true);
        // Eve holds a WebDAV checkout here, yet her UNLOCK gets 403 and the record stays.
        assertEquals(403, dav("eve", "UNLOCK", "Home/notes.txt", null).status);
        assertNotNull(record(home, "notes.txt"));
    }

    @Test
    public void lockOfAFreeFileReachesTheHostAndRecordsNothingWithoutALicence() throws Exception {
        // No record exists for notes.txt, so the host answers the lock itself with a token in both
        // header and body; the declared length must equal the body's character count.
        Response response = http("bob", "LOCK", DAV + "Home/notes.txt", LOCK_BODY.getBytes(), "Content-Type", "application/xml");
        assertEquals(200, response.status);
        assertTrue(response.headers.get("lock-token").startsWith("<opaquelocktoken:"));
        assertTrue(response.body.contains("<D:locktoken><D:href>opaquelocktoken:"));
        assertEquals(response.body.length(), Integer.parseInt(response.headers.get("content-length")));
        assertNull(record(home, "notes.txt"));
    }

    @Test
    public void aMoveByTheHolderReleasesTheSource() throws Exception {
        lock(home, "notes.txt", "alice", true);
        // The holder moves the file to Archive: the file lands there and the source's record is
        // gone.
        assertEquals(201, dav("alice", "MOVE", "Home/notes.txt", "Archive/notes.txt").status);
        assertNotNull(page("DOC", "Archive").getAttachmentNamed("notes.txt"));
        assertNull(record(home, "notes.txt"));
    }

    @Test
    public void requestsPassStraightThroughUntilThePluginStarts() throws Exception {
        lock(home, "plan.docx", "alice", true);
        ((StartupAndShutdown) bean("startupAndShutdown")).destroy();
        assertEquals(204, dav("bob", "PUT", "Home/plan.docx", null).status);
    }

    /**
     * The proxy answers every HttpServletRequest method with the given path, so getContextPath
     * returns it, and so does any other call.
     */
    private static HttpServletRequest contextPath(final String path) {
        return (HttpServletRequest) Proxy.newProxyInstance(WebDavTest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, method, args) -> path);
    }

    @Test
    public void pathsSplitAfterTheContextAndServletPrefixes() {
        // The context path and servlet prefix are stripped and the trailing slash dropped, leaving
        // five segments.
        assertArrayEquals(new String[] {"default", "Global", "DOC", "Home", "a.doc"},
                WebDavUtil.splitRequestPath(contextPath("/ctx"), "/ctx/plugins/servlet/confluence/default/Global/DOC/Home/a.doc/"));
        // The empty segment between the doubled slashes is dropped.
        assertArrayEquals(new String[] {"editinword", "7", "b"}, WebDavUtil.splitRequestPath(contextPath(""), "/editinword//7/b"));
        assertNull(WebDavUtil.splitRequestPath(contextPath(""), null));
        // Percent escapes are decoded and the query is dropped; a raw space makes the URI invalid,
        // which gives null.
        assertEquals("/p q", WebDavUtil.extractUriPath("http://h/p%20q?x=1"));
        assertNull(WebDavUtil.extractUriPath("http://h/p q"));
    }

    @Test
    public void targetsResolveOnlyToAttachmentsTheUserMayView() {
        WebDavUtil util = (WebDavUtil) bean("webDavUtil");
        UserAccessor users = (UserAccessor) bean("userAccessor");
        User alice = users.getUser("alice");
        // A "Personal" path with an extra "Sub" segment still resolves to Home and its plan.docx.
        AttachmentRequest byTitle = util.resolveTarget(alice, new String[] {"default", "Personal", "DOC", "Sub", "Home", "plan.docx"});
        assertEquals(home, byTitle.page);
        assertEquals("DOC", byTitle.spaceKey);
        assertEquals("plan.docx", byTitle.attachment.getFileName());
        // The id form: editinword, page id, "attachments", file name; it must reach the same
        // attachment as the title form.
        AttachmentRequest byId = util.resolveTarget(alice, new String[] {"editinword", "" + home.getId(), "attachments", "plan.docx"});
        assertEquals(byTitle.attachment, byId.attachment);
        // A non-numeric page id gives null.
        assertNull(util.resolveTarget(alice, new String[] {"editinword", "x", "attachments", "plan.docx"}));
        // A segment containing "@" gives null.
        assertNull(util.resolveTarget(alice, new String[] {"default", "Global", "DOC", "a@b", "Home", "plan.docx"}));
        assertNull(util.resolveTarget(alice, new String[] {"default", "Global", "DOC", "Home", "none.doc"}));
        assertNull(util.resolveTarget(alice, new String[] {"default", "Global", "NONE", "Home", "plan.docx"}));
        // Eve gets null for the OPS file.
        assertNull(util.resolveTarget(users.getUser("eve"), new String[] {"default", "Global", "OPS", "Runbook", "schedule.mpp"}));
    }
}
