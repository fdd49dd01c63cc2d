/*
 * Renders one attachment's link list for a given user through links() and checks which link ids
 * appear. Those ids depend on the checkout holder, the user's rights, Bandana settings, the build
 * number and which plugins are enabled. assertLinks takes two space-separated lists of ids, one
 * that must appear and one that must not. The last test calls the office-link condition directly
 * with a context map instead of rendering a page.
 */
package com.obrono.plugins.lockpoint;

import static com.obrono.plugins.lockpoint.TestHost.*;
import static org.junit.Assert.*;

import com.obrono.plugins.lockpoint.conditions.ConditionCanAccessOfficeLinks;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.PluginController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The links of the attachments page, each shown as its conditions decide. */
public class LinksTest {
    private AbstractPage home;

    @Before
    public void start() throws Exception {
        restart();
        home = home();
    }

    /**
     * Each key is matched as the full id="key" text, so officeedit does not match inside
     * id="officeedit-pathauth"; a failure message carries the whole link text.
     */
    private static void assertLinks(String links, String shown, String hidden) {
        for (String key : shown.split(" "))
            assertTrue(key + " hidden in " + links, links.contains("id=\"" + key + "\""));
        for (String key : hidden.split(" "))
            assertFalse(key + " shown in " + links, links.contains("id=\"" + key + "\""));
    }

    @Test
    public void lockLinksFollowTheCheckoutAndTheUser() throws Exception {
        // Nobody holds notes.txt, so alice sees lock and remove while eve sees remove but neither
        // lock link.
        assertLinks(links("alice", "notes.txt"), "lock remove", "unlock move notifyme spacelocks");
        assertLinks(links("eve", "notes.txt"), "remove", "lock unlock");
        lock(home, "plan.docx", "alice", false);
        // Once alice holds plan.docx she gets unlock, move, remove and office edit. bob gets only
        // notifyme. carol gets unlock, notifyme and the space locks link, but not move or remove.
        assertLinks(links("alice", "plan.docx"), "unlock move remove officeedit", "lock notifyme cancelnotify");
        assertLinks(links("bob", "plan.docx"), "notifyme", "lock unlock move remove officeedit cancelnotify");
        assertLinks(links("carol", "plan.docx"), "unlock notifyme spacelocks", "move remove");
        get("bob", "/lockpoint/notifyme.action?pageId=" + home.getId() + "&fileName=plan.docx");
        // After bob's notify request, his notifyme link is replaced by cancelnotify.
        assertLinks(links("bob", "plan.docx"), "cancelnotify", "notifyme");
        // With standin.buildNumber at 1800 the space locks link is hidden while unlock remains;
        // the property is cleared in finally so later checks use the default build.
        System.setProperty("standin.buildNumber", "1800");
        try {
            assertLinks(links("carol", "plan.docx"), "unlock", "spacelocks");
        } finally {
            System.clearProperty("standin.buildNumber");
        }
    }

    @Test
    public void gliffyLinksNeedTheHoldersCheckout() throws Exception {
        // The Gliffy view and edit links need the viewer's own checkout; before it only lock
        // appears.
        assertLinks(links("alice", "flow.gliffy"), "lock", "gliffyview gliffyviewwindow gliffyedit");
        lock(home, "flow.gliffy", "alice", false);
        String links = links("alice", "flow.gliffy");
        // With the own-window setting not yet stored, the same-window view link shows, and the
        // edit link routes through the safe-edit servlet for this page and file.
        assertLinks(links, "gliffyview gliffyedit", "gliffyviewwindow");
        assertTrue(links.contains("href=\"/plugins/servlet/lockpoint-safeedit/" + home.getId() + "/flow.gliffy/plugins/gliffy/editor.action?pageId="));
        assertLinks(links("alice", "plan.docx"), "lock", "gliffyview");
        ((BandanaManager) bean("bandanaManager")).setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "com.gliffy.integration.confluence.KEY_EDITOR_OWN_WINDOW", true);
        assertLinks(links("alice", "flow.gliffy"), "gliffyviewwindow gliffyedit", "gliffyview");
        ((PluginController) bean("pluginController")).disablePlugin("com.gliffy.integration.confluence");
        assertLinks(links("alice", "flow.gliffy"), "unlock", "gliffyviewwindow gliffyedit");
    }

    @Test
    public void officeLinksFollowPathAuth() throws Exception {
        String links = links("alice", "plan.docx");
        // Without path auth, the office edit link goes through safe-edit to the space-and-title
        // path that LifecycleTest PUTs to. With usePathAuth stored, it goes to the editinword path
        // built from the page id.
        assertLinks(links, "officeedit", "officeedit-pathauth");
        assertTrue(links.contains("href=\"/plugins/servlet/lockpoint-safeedit/" + home.getId() + "/plan.docx/plugins/servlet/confluence/default/Global/DOC/Home/plan.docx\""));
        ((BandanaManager) bean("bandanaManager")).setValue(new ConfluenceBandanaContext(), "com.atlassian.confluence.officeconnector.usePathAuth", true);
        links = links("alice", "plan.docx");
        assertLinks(links, "officeedit-pathauth", "officeedit");
        assertTrue(links.contains("/plan.docx/plugins/servlet/confluence/editinword/" + home.getId() + "/attachments/plan.docx\""));
    }

    /**
     * The condition reads the attachment from the context under the key attachment; nothing else
     * is put in the map.
     */
    private static boolean office(ConditionCanAccessOfficeLinks condition, Attachment attachment) {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("attachment", attachment);
        return condition.shouldDisplay(context);
    }

    @Test
    public void officeDocumentsGoByExtensionOrMimeTypeWithTheVisioAndProjectSettings() throws Exception {
        // The condition is created through the plugin and given empty init parameters before
        // shouldDisplay is called.
        ConditionCanAccessOfficeLinks condition = (ConditionCanAccessOfficeLinks) host.plugin.create(ConditionCanAccessOfficeLinks.class.getName());
        condition.init(Collections.emptyMap());
        AttachmentManager attachments = (AttachmentManager) bean("attachmentManager");
        Attachment word = home.getAttachmentNamed("plan.docx");
        Attachment chart = attachments.saveAttachment(home, "chart.VSD", "application/x-visio", new byte[0]);
        Attachment project = page("OPS", "Runbook").getAttachmentNamed("schedule.mpp");
        assertTrue(office(condition, word) && office(condition, chart) && office(condition, project));
        assertFalse(office(condition, home.getAttachmentNamed("notes.txt")));
        // OLD.DOC stored as text/plain is not treated as an office file, but the same name stored
        // as application/msword is, so here the MIME type decides.
        assertFalse(office(condition, attachments.saveAttachment(home, "OLD.DOC", "text/plain", new byte[0])));
        assertTrue(office(condition, attachments.saveAttachment(home, "OLD.DOC", "application/msword", new byte[0])));
        ObronoGlobalSettingsManager settings = (ObronoGlobalSettingsManager) bean("obronoGlobalSettingsManager");
        // Turning off Visio and Project support hides the links for chart and project, and
        // disabling the office connector plugin then hides them for the Word file too.
        settings.setEnableVisioDocuments(false);
        settings.setEnableProjectDocuments(false);
        assertFalse(office(condition, chart) || office(condition, project));
        ((PluginController) bean("pluginController")).disablePlugin("com.atlassian.confluence.extra.officeconnector");
        assertFalse(office(condition, word));
    }
}
