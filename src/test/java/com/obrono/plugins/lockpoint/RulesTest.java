/*
 * Calls the rules behind the attachment actions directly rather than through requests. These cover
 * AttachmentCheckout built from a page, file name and current user name, the checkout permission
 * check in LockpointUtil, the licence manager, and finding and clearing checkout records. A build
 * number branch is chosen by setting the standin.buildNumber system property around a call and
 * clearing it in finally, so no test leaves it set.
 */
package com.obrono.plugins.lockpoint;

import static com.obrono.plugins.lockpoint.TestHost.*;
import static org.junit.Assert.*;

import com.obrono.plugins.lockpoint.model.CheckoutPermissionsBandanaData;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: checkout records and owners, permissions, the licence, build numbers. */
public class RulesTest {
    private AbstractPage home;
    private Space doc;

    @Before
    public void start() throws Exception {
        restart();
        home = home();
        doc = home.getSpace();
    }

    @Test
    public void theRecordIsKeyedByPageAndFileNameInAnyCase() {
        lock(home, "PLAN.DOCX", "alice", false);
        assertTrue(new AttachmentCheckout(home, "plan.docx", "alice").isCheckedOutByCurrentUser());
        assertEquals("alice", new AttachmentCheckout(home, "Plan.Docx", "bob").getCheckedOutUsername());
        assertFalse(new AttachmentCheckout(page("DOC", "Archive"), "plan.docx", "alice").isCheckedOut());
    }

    @Test
    public void ownerChecks() {
        lock(home, "plan.docx", "alice", false);
        // With a null user the file counts as locked by another, never as the current user's own.
        AttachmentCheckout anonymous = new AttachmentCheckout(home, "plan.docx", null);
        assertFalse(anonymous.isCheckedOutByCurrentUser());
        assertTrue(anonymous.isLockedByOther());
        assertFalse(new AttachmentCheckout(home, "plan.docx", "alice").isLockedByOther());
        // The error is null for the holder and names the holder for anyone else. A page file
        // nobody holds asks for a checkout first.
        assertNull(new AttachmentCheckout(home, "plan.docx", "alice").getCheckoutErrorMessage());
        assertEquals("The file plan.docx is checked out by alice.", new AttachmentCheckout(home, "plan.docx", "bob").getCheckoutErrorMessage());
        assertEquals("Check out the file notes.txt before you upload a new version of it.", new AttachmentCheckout(home, "notes.txt", "bob").getCheckoutErrorMessage());
        // new.txt, which AttachmentActionsTest uploads as a file new to the page, gives bob no
        // error even though a record held by alice exists.
        lock(home, "new.txt", "alice", false);
        assertNull(new AttachmentCheckout(home, "new.txt", "bob").getCheckoutErrorMessage());
    }

    @Test
    public void checkoutPermissionGoesToAdministratorsAndGrants() {
        LockpointUtil util = (LockpointUtil) bean("lockpointUtil");
        UserAccessor users = (UserAccessor) bean("userAccessor");
        Space ops = page("OPS", "Runbook").getSpace();
        // admin has permission in both spaces tested, carol only in DOC, and alice in neither
        // until granted.
        assertTrue(util.hasCheckoutPermission(users.getUser("admin"), ops));
        assertTrue(util.hasCheckoutPermission(users.getUser("carol"), doc));
        assertFalse(util.hasCheckoutPermission(users.getUser("carol"), ops));
        assertFalse(util.hasCheckoutPermission(users.getUser("alice"), doc));
        ObronoBandanaManager bandana = (ObronoBandanaManager) bean("obronoBandanaManager");
        // Storing CheckoutPermissionsBandanaData in DOC with user alice and group readers gives
        // alice and eve permission there, but not bob, and alice still has none in OPS.
        bandana.set(doc, "com.obrono.plugins.lockpoint.spacepermissions", CheckoutPermissionsBandanaData.class,
                new CheckoutPermissionsBandanaData(Arrays.asList("alice"), Arrays.asList("readers")));
        assertTrue(util.hasCheckoutPermission(users.getUser("alice"), doc));
        assertTrue(util.hasCheckoutPermission(users.getUser("eve"), doc));
        assertFalse(util.hasCheckoutPermission(users.getUser("bob"), doc));
        assertFalse(util.hasCheckoutPermission(users.getUser("alice"), ops));
    }

    /**
     * Returns null when checkLicense passes, otherwise the LockException message, which the test
     * compares against NOKEY and INVALID.
     */
    private static String refusal() {
        try {
            LicenseManager.getInstance().checkLicense();
            return null;
        } catch (LockException e) {
            return e.getMessage();
        }
    }

    @Test
    public void theLicenceIsRefusedUnlessGenuine() throws Exception {
        LicenseManager licences = LicenseManager.getInstance();
        // With no key stored the refusal is NOKEY, and LockPermit.check must throw as well.
        assertEquals("NOKEY", refusal());
        try {
            LockPermit.getInstance().check();
            fail("locked without a licence");
        } catch (LE expected) {
        }
        // A malformed key and the key from AdminAndAjaxTest.forgedKey() are each rejected by
        // isValidLicense. Once stored anyway, each gives INVALID with no licence data, no free or
        // expiring-soon flag and no hard expiration date.
        for (String key : new String[] {"garbage", AdminAndAjaxTest.forgedKey()}) {
            assertFalse(licences.isValidLicense(key));
            licences.storeLicense(key);
            assertEquals("INVALID", refusal());
            assertNull(licences.getLicenseData());
            assertFalse(LicenseManager.isFreeLicense() || licences.isExpiringSoon());
            assertNull(LicenseManager.getHardExpirationDate());
        }
    }

    /**
     * Collects the file names of a space's checkouts found under the given build number, sorted so
     * the comparison does not depend on lookup order.
     */
    private static List<String> checkedOutInDoc(String buildNumber, Space space) {
        System.setProperty("standin.buildNumber", buildNumber);
        try {
            List<String> names = new ArrayList<String>();
            for (Object checkout : AttachmentCheckout.findCheckedOutInSpace(space))
                names.add(((AttachmentCheckout) checkout).getFileName());
            Collections.sort(names);
            return names;
        } finally {
            System.clearProperty("standin.buildNumber");
        }
    }

    @Test
    public void bothBuildNumberBranchesFindTheCheckoutsOfASpace() {
        // Four records are set up: plan.docx on the home page, and gone.doc, a name
        // AttachmentActionsTest shows is not on the page. old.doc sits on a Page object built here
        // with id 99999, and chart.vsd on the space's first blog post. Both branches find only
        // chart.vsd and plan.docx, and OPS yields none.
        lock(home, "plan.docx", "alice", false);
        lock(home, "gone.doc", "bob", false);
        lock(new Page(99999, doc, "Deleted"), "old.doc", "bob", false);
        lock((AbstractPage) ((PageManager) bean("pageManager")).getBlogPosts(doc, true).get(0), "chart.vsd", "bob", false);
        assertEquals(Arrays.asList("chart.vsd", "plan.docx"), checkedOutInDoc("1911", doc));
        assertEquals(Arrays.asList("chart.vsd", "plan.docx"), checkedOutInDoc("1800", doc));
        assertEquals(Collections.emptyList(), checkedOutInDoc("1800", page("OPS", "Runbook").getSpace()));
    }

    @Test
    public void clearingARecordRemovesItOrLeavesItEmptyOnOldBuilds() {
        BandanaManager bandana = (BandanaManager) bean("bandanaManager");
        lock(home, "plan.docx", "alice", false);
        // Clearing under the default build removes the record's key from the space's Bandana
        // context altogether.
        new AttachmentCheckout(home, "plan.docx", "alice").setCheckedOut(false);
        assertFalse(((List) bandana.getKeys(new ConfluenceBandanaContext(doc))).contains(recordKey(home, "plan.docx")));
        lock(home, "plan.docx", "alice", false);
        // Under build 1800 clearing leaves a record whose holder name is null, and that record
        // still reads as not checked out.
        System.setProperty("standin.buildNumber", "1800");
        try {
            new AttachmentCheckout(home, "plan.docx", "alice").setCheckedOut(false);
            assertNull(record(home, "plan.docx").getCheckedOutUsername());
            assertFalse(new AttachmentCheckout(home, "plan.docx", "alice").isCheckedOut());
        } finally {
            System.clearProperty("standin.buildNumber");
        }
    }
}
