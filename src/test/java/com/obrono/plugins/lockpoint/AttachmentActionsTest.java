/*
 * Drives the attachment page's actions as HTTP requests from several users against a host
 * restarted before each test. Each test checks the response (status, redirect location, body text
 * or JSON) and the state it leaves behind: the checkout record read by record(), the attachment
 * data and the collected notification mails. Each test first sets up the checkouts it needs with
 * lock(), which takes the page, file name, holder, a WebDAV flag and optionally the users to
 * notify. Within a test, the order of lock calls and requests matters.
 */
package com.obrono.plugins.lockpoint;

import static com.obrono.plugins.lockpoint.TestHost.*;
import static org.junit.Assert.*;

import com.atlassian.confluence.pages.AbstractPage;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the attachments page: lock, unlock, notify, upload, remove, move, space locks, safe edit. */
public class AttachmentActionsTest {
    private AbstractPage home;
    /**
     * Query prefix ending in fileName=, so appending a name such as plan.docx gives a complete
     * pageId and fileName pair; it is built in start() because the home page id is read after
     * restart().
     */
    private String onHome;

    @Before
    public void start() throws Exception {
        // Restarting first means each test begins from the host's initial state rather than the
        // locks, mails and settings left by an earlier test.
        restart();
        home = home();
        onHome = "pageId=" + home.getId() + "&fileName=";
    }

    @Test
    public void lockIsRefusedWithoutALicence() throws Exception {
        // Without a licence, the lock action redirects back to the attachments page instead of
        // checking out; the following asserts show that no record was made and that the lock link
        // is still offered.
        Response response = get("alice", "/lockpoint/lock.action?" + onHome + "plan.docx");
        assertEquals(302, response.status);
        assertTrue(response.headers.get("location").endsWith("/pages/viewpageattachments.action?pageId=" + home.getId()));
        assertNull(record(home, "plan.docx"));
        assertTrue(links("alice", "plan.docx").contains("id=\"lock\""));
        // Records written directly through lock() still exist without a licence. This lets the
        // test check the action's three messages for existing checkouts: one held by bob, one held
        // by alice, and one held by alice over WebDAV.
        lock(home, "notes.txt", "bob", false);
        lock(home, "flow.gliffy", "alice", false);
        lock(home, "plan.docx", "alice", true);
        // The message depends on who holds the file and on the WebDAV flag, and none of these
        // requests changes the records, as the last three asserts confirm.
        assertTrue(get("alice", "/lockpoint/lock.action?" + onHome + "notes.txt").body.contains("The file notes.txt is checked out by bob."));
        assertTrue(get("alice", "/lockpoint/lock.action?" + onHome + "flow.gliffy").body.contains("You have already checked out the file flow.gliffy."));
        assertTrue(get("alice", "/lockpoint/lock.action?" + onHome + "plan.docx").body.contains("You have already checked out the file plan.docx with WebDAV."));
        assertEquals("bob", record(home, "notes.txt").getCheckedOutUsername());
        assertFalse(record(home, "flow.gliffy").getCheckedOutWebDav());
        assertTrue(record(home, "plan.docx").getCheckedOutWebDav());
    }

    @Test
    public void theHolderUnlocksAndEachWatcherIsMailed() throws Exception {
        // alice holds the file and bob, dave and carol are passed as users to notify, yet only two
        // check-in mails are expected, to bob and carol.
        lock(home, "plan.docx", "alice", false, "bob", "dave", "carol");
        assertEquals(302, get("alice", "/lockpoint/unlock.action?" + onHome + "plan.docx").status);
        assertNull(record(home, "plan.docx"));
        // The contains checks rely on each collected message having its To: line directly followed
        // by its Subject: line.
        String mail = mail();
        assertTrue(mail.contains("To: bob@example.com\nSubject: plan.docx is checked in"));
        assertTrue(mail.contains("To: carol@example.com\nSubject: plan.docx is checked in"));
        assertTrue(mail.contains("which alice checked out on"));
        assertEquals(2, mails("Subject: plan.docx is checked in"));
    }

    @Test
    public void anotherUserUnlocksOnlyWithCheckoutPermission() throws Exception {
        lock(home, "plan.docx", "alice", false);
        // bob is not the holder and is refused, with the record still under alice; carol then
        // checks it in, and RulesTest shows carol holds checkout permission in the DOC space.
        Response refused = get("bob", "/lockpoint/unlock.action?" + onHome + "plan.docx");
        assertTrue(refused.body.contains("The file plan.docx is not checked out, or you may not check it in."));
        assertEquals("alice", record(home, "plan.docx").getCheckedOutUsername());
        assertEquals(302, get("carol", "/lockpoint/unlock.action?" + onHome + "plan.docx").status);
        assertNull(record(home, "plan.docx"));
    }

    @Test
    public void aWebDavCheckoutIsCheckedInOnlyWhenForced() throws Exception {
        lock(home, "plan.docx", "alice", true);
        // A WebDAV checkout refuses the plain check-in even for its holder. The page offers a link
        // back to unlock.action with forced=true, where &amp; is the HTML-escaped query separator.
        Response refused = get("alice", "/lockpoint/unlock.action?" + onHome + "plan.docx");
        assertTrue(refused.body.contains("You checked out the file plan.docx with WebDAV"));
        assertTrue(refused.body.contains("/lockpoint/unlock.action?fileName=plan.docx&amp;pageId=" + home.getId()));
        assertTrue(refused.body.contains("forced=true"));
        assertNotNull(record(home, "plan.docx"));
        assertEquals(302, get("alice", "/lockpoint/unlock.action?" + onHome + "plan.docx&forced=true").status);
        assertNull(record(home, "plan.docx"));
    }

    @Test
    public void notifyMeAndCancelNotification() throws Exception {
        // A file that exists but is not checked out and a name with no attachment on the page each
        // get their own message.
        assertTrue(get("bob", "/lockpoint/notifyme.action?" + onHome + "plan.docx").body.contains("The file plan.docx is not checked out."));
        assertTrue(get("bob", "/lockpoint/notifyme.action?" + onHome + "gone.doc").body.contains("There is no file gone.doc on this page."));
        lock(home, "plan.docx", "alice", false);
        // Once the file is held, notifyme adds the requesting user to the record's notification
        // list, and cancelnotify takes them off again.
        assertTrue(get("bob", "/lockpoint/notifyme.action?" + onHome + "plan.docx").body.contains("You will be mailed when plan.docx is checked in."));
        assertTrue(record(home, "plan.docx").getNotifications().contains("bob"));
        assertTrue(get("bob", "/lockpoint/cancelnotify.action?" + onHome + "plan.docx").body.contains("You will no longer be mailed"));
        assertFalse(record(home, "plan.docx").getNotifications().contains("bob"));
    }

    @Test
    public void theNotLockedPageSaysSo() throws Exception {
        Response response = get("bob", "/lockpoint/notlocked.action?" + onHome + "plan.docx");
        assertEquals(200, response.status);
        assertTrue(response.body.contains("The file plan.docx is not checked out to you."));
    }

    @Test
    public void replacingAFileNeedsTheUploadersCheckout() throws Exception {
        // The same replacement upload is tried through three routes: the attachments page form,
        // attachfile.action with contentId, and the drag-and-drop endpoint. The drag-and-drop
        // endpoint answers with 403 and a JSON actionErrors body instead of an HTML page.
        String attachments = "/pages/viewpageattachments.action?pageId=" + home.getId();
        assertTrue(upload("alice", attachments, "file_0", "plan.docx", "v2").body.contains("Check out the file plan.docx before you upload"));
        assertTrue(upload("alice", "/pages/attachfile.action", "file_0", "plan.docx", "v2", "contentId", "" + home.getId()).body.contains("Check out the file plan.docx"));
        // onHome is reused with fileName rewritten to filename, the spelling the drag-and-drop
        // endpoint is called with here.
        Response dropped = http("alice", "POST", "/plugins/drag-and-drop/upload.action?" + onHome.replace("fileName", "filename") + "plan.docx", "v2".getBytes());
        assertEquals(403, dropped.status);
        assertEquals("{\"actionErrors\":[\"Check out the file plan.docx before you upload a new version of it.\"]}", dropped.body);
        // None of the refused uploads changed the stored content, which is still the original
        // text.
        assertEquals("The plan", new String(home.getAttachmentNamed("plan.docx").getData()));

        // Once bob holds the file, alice is refused with bob's name while bob can replace it by
        // each route, the last upload leaving v4 as the data.
        lock(home, "plan.docx", "bob", false);
        assertTrue(upload("alice", attachments, "file_0", "plan.docx", "v2").body.contains("The file plan.docx is checked out by bob."));
        assertEquals(200, upload("bob", attachments, "file_0", "plan.docx", "v2").status);
        assertEquals("v2", new String(home.getAttachmentNamed("plan.docx").getData()));
        assertEquals(302, upload("bob", "/pages/attachfile.action", "file_0", "plan.docx", "v3", "contentId", "" + home.getId()).status);
        assertEquals(200, http("bob", "POST", "/plugins/drag-and-drop/upload.action?pageId=" + home.getId() + "&filename=plan.docx", "v4".getBytes()).status);
        assertEquals("v4", new String(home.getAttachmentNamed("plan.docx").getData()));

        // A name not yet on the page uploads without any checkout, and a drag-and-drop upload
        // marked draftType=page replaces notes.txt without one too.
        assertEquals(302, upload("carol", "/pages/attachfile.action", "file_0", "new.txt", "new", "contentId", "" + home.getId()).status);
        assertNotNull(home.getAttachmentNamed("new.txt"));
        assertEquals(200, http("alice", "POST", "/plugins/drag-and-drop/upload.action?pageId=" + home.getId() + "&filename=notes.txt&draftType=page", "draft".getBytes()).status);
        assertEquals("draft", new String(home.getAttachmentNamed("notes.txt").getData()));
    }

    @Test
    public void uploadsWithoutALockCanBePermitted() throws Exception {
        ((ObronoGlobalSettingsManager) bean("obronoGlobalSettingsManager")).setPermitUploadWithoutLock(true);
        assertEquals(200, http("alice", "POST", "/plugins/drag-and-drop/upload.action?pageId=" + home.getId() + "&filename=notes.txt", "v2".getBytes()).status);
        lock(home, "notes.txt", "bob", false);
        assertEquals(403, http("alice", "POST", "/plugins/drag-and-drop/upload.action?pageId=" + home.getId() + "&filename=notes.txt", "v3".getBytes()).status);
        assertEquals("v2", new String(home.getAttachmentNamed("notes.txt").getData()));
    }

    @Test
    public void removeIsRefusedWhileAnotherUserHoldsTheFile() throws Exception {
        // While alice holds notes.txt, bob's remove is refused with her name. Her own remove
        // redirects, deletes the attachment and also drops its checkout record.
        lock(home, "notes.txt", "alice", false);
        assertTrue(get("bob", "/pages/removeattachment.action?" + onHome + "notes.txt").body.contains("The file notes.txt is checked out by alice."));
        assertNotNull(home.getAttachmentNamed("notes.txt"));
        assertEquals(302, get("alice", "/pages/removeattachment.action?" + onHome + "notes.txt").status);
        assertNull(home.getAttachmentNamed("notes.txt"));
        assertNull(record(home, "notes.txt"));
    }

    @Test
    public void moveNeedsTheCurrentUsersCheckout() throws Exception {
        // Moves notes.txt to the Archive page of the DOC space under the name old.txt; the same
        // URL is later posted by alice and by bob.
        String move = "/pages/doeditattachment.action?" + onHome + "notes.txt&newParentPage=DOC:Archive&newFileName=old.txt";
        // Even the edit form is refused while nobody holds the file.
        assertTrue(get("alice", "/pages/editattachment.action?" + onHome + "notes.txt").body.contains("The file notes.txt is not checked out to you."));
        lock(home, "notes.txt", "bob", false);
        assertTrue(post("alice", move, "").body.contains("The file notes.txt is not checked out to you."));
        assertNotNull(home.getAttachmentNamed("notes.txt"));
        // For the holder the form renders, shown by its newFileName field.
        assertTrue(get("bob", "/pages/editattachment.action?" + onHome + "notes.txt").body.contains("name=\"newFileName\""));
        // A successful move takes the file off the home page, creates old.txt on Archive and
        // deletes the record kept for the old page and name.
        assertEquals(302, post("bob", move, "").status);
        assertNull(home.getAttachmentNamed("notes.txt"));
        assertNotNull(page("DOC", "Archive").getAttachmentNamed("old.txt"));
        assertNull(record(home, "notes.txt"));
    }

    @Test
    public void theSpaceLocksPageListsAndChecksInFiles() throws Exception {
        // Two checkouts in DOC and one on the OPS Runbook page, so the listing and check-in can be
        // seen to stay within the space given by key.
        lock(home, "plan.docx", "alice", false);
        lock(home, "notes.txt", "bob", false);
        AbstractPage runbook = page("OPS", "Runbook");
        lock(runbook, "schedule.mpp", "alice", false);
        assertTrue(get("alice", "/lockpoint/viewspacelocks.action?key=DOC").body.contains("<h1>Lockpoint</h1>"));
        // Each filesToCheckIn value is pageId:fileName with the colon URL-encoded as %3A. alice's
        // request leaves her checkout in place, and RulesTest shows she lacks checkout permission
        // in DOC.
        post("alice", "/lockpoint/unlockfiles.action", "key=DOC&filesToCheckIn=" + home.getId() + "%3Aplan.docx");
        assertEquals("alice", record(home, "plan.docx").getCheckedOutUsername());
        String list = get("carol", "/lockpoint/viewspacelocks.action?key=DOC").body;
        assertTrue(list.indexOf("<td>notes.txt</td>") < list.indexOf("<td>plan.docx</td>"));
        assertTrue(list.contains("value=\"" + home.getId() + ":plan.docx\""));
        // carol's request mixes a held file, a name that is not checked out, and a file from
        // another space. Only plan.docx is checked in; missing.doc gets its own message, and both
        // the OPS record and bob's unlisted notes.txt remain.
        String checkedIn = post("carol", "/lockpoint/unlockfiles.action", "key=DOC&filesToCheckIn=" + home.getId() + "%3Aplan.docx&filesToCheckIn=" + home.getId() + "%3Amissing.doc&filesToCheckIn=" + runbook.getId() + "%3Aschedule.mpp").body;
        assertTrue(checkedIn.contains("Checked in plan.docx."));
        assertTrue(checkedIn.contains("The file missing.doc is not checked out."));
        assertNull(record(home, "plan.docx"));
        assertEquals("bob", record(home, "notes.txt").getCheckedOutUsername());
        assertNotNull(record(runbook, "schedule.mpp"));
    }

    @Test
    public void safeEditLetsOnlyTheHolderThrough() throws Exception {
        lock(home, "plan.docx", "alice", false);
        // Safe-edit path is the page id, then the file name, then the target path and query that
        // the holder is redirected to.
        String path = "/plugins/servlet/lockpoint-safeedit/" + home.getId() + "/plan.docx/display/x?v=1";
        assertTrue(get("alice", path).headers.get("location").endsWith("/display/x?v=1"));
        // Anyone other than the holder is sent to the notlocked page for that page and file
        // instead.
        assertTrue(get("bob", path).headers.get("location").endsWith("/lockpoint/notlocked.action?pageId=" + home.getId() + "&fileName=plan.docx"));
        // With no target path after the file name the servlet answers 404, and eve gets 403 for
        // the file on the OPS page.
        assertEquals(404, get("bob", "/plugins/servlet/lockpoint-safeedit/" + home.getId() + "/plan.docx").status);
        assertEquals(403, get("eve", "/plugins/servlet/lockpoint-safeedit/" + page("OPS", "Runbook").getId() + "/schedule.mpp/display/x").status);
    }
}
