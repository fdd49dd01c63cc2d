/*
 * Tests of the plugin's admin pages and its AJAX helper action, driven through TestHost's static
 * helpers. Before each test, restart() runs and the page from home() is kept. The tests cover the
 * licence status with no key and the refusal of a malformed key and a foreign-signed key. They
 * also cover the once-only rule of the licence mails, the saving of the four settings, and the
 * JSON status, lock and unlock answers for WebDAV, mockup and Gliffy references.
 */
package com.obrono.plugins.lockpoint;

import static com.obrono.plugins.lockpoint.TestHost.*;
import static org.junit.Assert.*;

import com.obrono.plugins.lockpoint.licensing.LockpointLicenseData;
import com.atlassian.confluence.pages.AbstractPage;

import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The admin page and the AJAX status call. */
public class AdminAndAjaxTest {
    private AbstractPage home;

    @Before
    public void start() throws Exception {
        restart();
        home = home();
    }

    /** A well-formed key signed with a key pair of its own, not the plugin's. */
    static String forgedKey() throws Exception {
        // The key signs the same toAsciiBytes that LicenseManager verifies, but with a fresh
        // 1024-bit RSA pair. Parsing therefore succeeds, and verification against the plugin's
        // public key fails.
        LockpointLicenseData data = new LockpointLicenseData(0);
        data.licensedOrganization = "Forgers";
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.toAsciiBytes());
        // The signature is kept as Base64 ASCII characters, the form parseGenuine decodes before
        // it verifies.
        data.signature = new String(Base64.encodeBase64(signer.sign()), "ASCII").toCharArray();
        return data.toBase64Wrapped();
    }

    @Test
    public void theAdminPageShowsTheLicenceStatusWithoutAKey() throws Exception {
        String page = get("admin", "/admin/lockpoint/config.action").body;
        assertTrue(page.contains("<td id=\"licenseStatus\">No valid licence is installed"));
        assertTrue(page.contains("<td id=\"licenseType\">No licence</td>"));
        // NOKEY is the code checkLicense throws when no key is stored.
        assertTrue(page.contains("<td id=\"extendedStatus\">Code: NOKEY</td>"));
        assertFalse(page.contains("hardExpiration"));
    }

    @Test
    public void theLicenceMailsGoToTheAdministratorsOnceEachUntilTheFlagsAreCleared() throws Exception {
        ObronoNotificationManager notifications = (ObronoNotificationManager) bean("obronoNotificationManager");
        String expired = "To: admin@example.com\nSubject: Your Obrono Lockpoint license has expired";
        String expiring = "To: admin@example.com\nSubject: Your Obrono Lockpoint license is expiring soon";
        // Two expired notices produce one mail, and an expiring-soon notice sent after it produces
        // none. A sent flag holds back repeats until clearSentFlags runs.
        notifications.sendExpiredNotification(ObronoNotificationManager.ExpiredReason.TRIAL_LICENSE_EXPIRED);
        notifications.sendExpiredNotification(ObronoNotificationManager.ExpiredReason.TRIAL_LICENSE_EXPIRED);
        notifications.sendExpiringSoonNotification();
        assertEquals(1, mails(expired));
        assertEquals(0, mails(expiring));
        assertTrue(mail().contains("Your Obrono Lockpoint evaluation licence has expired."));
        notifications.clearSentFlags();
        notifications.sendExpiringSoonNotification();
        notifications.sendExpiringSoonNotification();
        assertEquals(1, mails(expiring));
        // With no licence stored, the stop date in this mail reads (none).
        assertTrue(mail().contains("Your Obrono Lockpoint licence stops on (none)."));
        notifications.clearSentFlags();
        notifications.sendExpiringSoonNotification();
        // Clearing the flags again lets exactly one more expiring mail through, for two in all.
        assertEquals(2, mails(expiring));
    }

    @Test
    public void badKeysAreRefused() throws Exception {
        // The first key does not parse, and the forged key fails verification. Both are refused,
        // nothing is stored, and the status stays NOKEY.
        for (String key : new String[] {"garbage", forgedKey()}) {
            String page = post("admin", "/admin/lockpoint/doconfig.action", "licenseKey=" + URLEncoder.encode(key, "UTF-8")).body;
            assertTrue(page.contains("That licence key is not valid."));
            assertTrue(page.contains("Code: NOKEY"));
        }
        assertNull(LicenseManager.getInstance().getLicenseKey());
    }

    @Test
    public void theFourSettingsAreSavedAndShownAsStored() throws Exception {
        // Only two of the four checkboxes are posted. The other two come back unchecked, and the
        // settings bean reads them as false.
        String page = post("admin", "/admin/lockpoint/dosettings.action", "showAttachmentOwners=true&permitUploadWithoutLock=true").body;
        assertTrue(page.contains("The settings were saved."));
        assertTrue(page.contains("name=\"showAttachmentOwners\" value=\"true\" checked=\"checked\""));
        assertTrue(page.contains("name=\"enableVisioDocuments\" value=\"true\"/>"));
        assertTrue(page.contains("name=\"enableProjectDocuments\" value=\"true\"/>"));
        assertTrue(page.contains("name=\"permitUploadWithoutLock\" value=\"true\" checked=\"checked\""));
        ObronoGlobalSettingsManager settings = (ObronoGlobalSettingsManager) bean("obronoGlobalSettingsManager");
        assertTrue(settings.getShowAttachmentOwners() && settings.getPermitUploadWithoutLock());
        assertFalse(settings.getEnableVisioDocuments() || settings.getEnableProjectDocuments());
    }

    private JSONArray status(String user, String query) throws Exception {
        // Returns the attachments array from the helper's JSON answer to this query, asked as the
        // given user.
        return new JSONObject(get(user, "/lockpoint/ajaxhelper.action?" + query).body).getJSONArray("attachments");
    }

    @Test
    public void statusOfWebDavAndMockupsUrls() throws Exception {
        lock(home, "plan.docx", "bob", false);
        String dav = "/plugins/servlet/confluence/default/Global/DOC/Home/plan.docx";
        String mockup = URLEncoder.encode("/x?do=edit&mockup=Home&page=" + home.getId(), "UTF-8");
        // The query sends the WebDAV URL twice, a URL for a file with no record, and two mockup
        // URLs, the second with another page id. Only two entries come back: one for the WebDAV
        // file and one for the first mockup.
        JSONArray found = status("alice", "urls=" + dav + "&urls=" + dav + "&urls=/plugins/servlet/confluence/default/Global/DOC/Home/none.doc&mockupUrls=" + mockup + "&mockupUrls=" + mockup.replace(String.valueOf(home.getId()), "99999"));
        assertEquals(2, found.length());
        JSONObject plan = found.getJSONObject(0);
        assertEquals(dav, plan.getString("url"));
        // alice sees bob's lock: it is checked out to someone but not to her, and the owner is
        // shown as a mailto link with his display name.
        assertEquals(1, plan.getInt("checkedOutToAnyone"));
        assertEquals(0, plan.getInt("checkedOutToCurrentUser"));
        assertEquals("<a href=\"mailto:bob@example.com\">Bob Baker</a>", plan.getString("ownerDisplayStringHtml"));
        JSONObject sketch = found.getJSONObject(1);
        // The mockup named Home maps to the attachment mockup_Home.bmml.
        assertEquals("mockup_Home.bmml", sketch.getString("filename"));
        assertTrue(sketch.getString("checkinUrl").startsWith("/lockpoint/unlock.action?fileName=mockup_Home.bmml&pageId=" + home.getId() + "&onSuccess="));
        assertTrue(sketch.getString("checkoutUrl").contains("&atl_token="));
        // This matches VelocityHelper.addSafeEditPrefix: the safe-edit path, page id and file name
        // go in front of the mockups edit path, with no context path ahead of them.
        assertEquals("/plugins/servlet/lockpoint-safeedit/" + home.getId() + "/mockup_Home.bmml/plugins/servlet/mockups?do=edit&mockup=Home&page=" + home.getId(), sketch.getString("safeEditUrl"));
        assertEquals(0, status("eve", "urls=/plugins/servlet/confluence/default/Global/OPS/Runbook/schedule.mpp").length());
    }

    @Test
    public void statusLockAndUnlockOfGliffyObjects() throws Exception {
        lock(home, "flow.gliffy", "bob", false);
        // A Gliffy object is written action:pageId:fileName, and the action is put in front of
        // this suffix below.
        String object = ":" + home.getId() + ":flow.gliffy";
        JSONObject status = status("alice", "gliffyObjects=status" + object).getJSONObject(0);
        assertEquals("bob", status.getString("checkedOutUserName"));
        JSONObject lock = status("alice", "gliffyObjects=lock" + object).getJSONObject(0);
        assertFalse(lock.getBoolean("success"));
        // alice may neither lock nor check in bob's file. Each refusal comes back as success false
        // with a message.
        assertEquals("The file flow.gliffy is checked out by bob.", lock.getString("errorMessage"));
        JSONObject refused = status("alice", "gliffyObjects=unlock" + object).getJSONObject(0);
        assertFalse(refused.getBoolean("success"));
        assertEquals("The file flow.gliffy is not checked out, or you may not check it in.", refused.getString("errorMessage"));
        // Only the first answer is read: carol's check-in succeeds, and record() then finds no
        // checkout for flow.gliffy.
        JSONObject released = status("carol", "gliffyObjects=unlock" + object + "&gliffyObjects=bad" + object + "&gliffyObjects=status").getJSONObject(0);
        assertTrue(released.getBoolean("success"));
        assertEquals(0, released.getInt("checkedOutToAnyone"));
        assertNull(record(home, "flow.gliffy"));
        // A status query for a file with no record returns no entries.
        assertEquals(0, status("alice", "gliffyObjects=status:" + home.getId() + ":none.gliffy").length());
    }
}
