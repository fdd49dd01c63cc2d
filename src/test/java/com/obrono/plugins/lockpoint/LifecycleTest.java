/*
 * Checks the plugin's start-up object, fetched as the startupAndShutdown bean after each restart,
 * across its cold start, ready, initialised, started, enabled and shutting-down states. Readiness
 * is driven by logging the ready line on the com.atlassian.confluence.lifecycle logger. Jobs and
 * plugin enabling or disabling are triggered through the host's /admin endpoints. The last test
 * reads the states of four Gliffy link modules from the plain-text listing of /admin/plugins.
 */
package com.obrono.plugins.lockpoint;

import static com.obrono.plugins.lockpoint.TestHost.*;
import static org.junit.Assert.*;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.cluster.ClusterManager;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;

/** The plugin's lifecycle, the unlock job's stand-down, the cluster manager job and the Gliffy module toggle. */
public class LifecycleTest {
    private StartupAndShutdown lifecycle;

    @Before
    public void start() throws Exception {
        restart();
        lifecycle = (StartupAndShutdown) bean("startupAndShutdown");
    }

    @Test
    public void initialisesOnTheReadyMessageAndSendsTheFirstInstallMailOnce() throws Exception {
        // After restart the plugin came up cold, initialised and started, and sent the
        // first-install mail to admin once.
        assertTrue(lifecycle.isColdStart());
        assertTrue(lifecycle.isReady() && lifecycle.isInitialized() && lifecycle.isStarted());
        assertEquals(1, mails("Subject: Welcome to Obrono Lockpoint!"));
        assertTrue(mail().startsWith("To: admin@example.com\n"));
        // A second restart followed by another ready line leaves the plugin started, and the count
        // of welcome mails stays at one.
        lifecycle.restart();
        Logger.getLogger("com.atlassian.confluence.lifecycle").info("Confluence is ready to serve");
        assertTrue(lifecycle.isStarted());
        assertEquals(1, mails("Subject: Welcome to Obrono Lockpoint!"));
    }

    @Test
    public void aColdStartWaitsWhileAnEnabledPluginStartsAtOnce() {
        // After destroy, startup on a cold start does not initialise, and neither does setting the
        // enable-event flag by itself; only the second startup with the flag set starts the
        // plugin.
        lifecycle.destroy();
        assertFalse(lifecycle.isEnabled() || lifecycle.isStarted());
        lifecycle.startup();
        assertFalse(lifecycle.isInitialized());
        lifecycle.setReceivedPluginEnabledEvent(true);
        assertFalse(lifecycle.isInitialized());
        lifecycle.startup();
        assertTrue(lifecycle.isStarted());
    }

    @Test
    public void shutdownStopsThePluginForGood() throws Exception {
        // Once the host stops, the plugin is shutting down, and neither initialize nor a later
        // ready line initialises it again.
        host.stop();
        assertTrue(lifecycle.isShuttingDown());
        assertFalse(lifecycle.isStarted());
        lifecycle.initialize();
        Logger.getLogger("com.atlassian.confluence.lifecycle").info("Confluence is ready to serve");
        assertFalse(lifecycle.isInitialized());
        host = null;
    }

    @Test
    public void theUnlockJobStandsDownWithoutALicence() throws Exception {
        // A WebDAV checkout exists before the unlock job runs without a licence. The job leaves
        // the plugin stopped and the lock links hidden, bob's PUT to the WebDAV path succeeds with
        // 204, and the record is kept.
        lock(home(), "plan.docx", "alice", true);
        http("admin", "POST", "/admin/jobs?run=automaticUnlockJob", null);
        assertFalse(lifecycle.isStarted());
        assertFalse(links("alice", "notes.txt").contains("id=\"lock\""));
        assertEquals(204, http("bob", "PUT", "/plugins/servlet/confluence/default/Global/DOC/Home/plan.docx", "x".getBytes()).status);
        assertNotNull(record(home(), "plan.docx"));
    }

    @Test
    public void theClusterManagerJobStartsTheStoodDownPluginOnlyAfterAnEnableEvent() throws Exception {
        // Restarts with standin.cluster set, clearing it in finally so later tests run without it
        // even if restart throws.
        System.setProperty("standin.cluster", "true");
        try {
            restart();
        } finally {
            System.clearProperty("standin.cluster");
        }
        lifecycle = (StartupAndShutdown) bean("startupAndShutdown");
        // Neither job run starts the plugin, and disabling and re-enabling the office connector
        // does not start it by itself; only the next cluster manager job run does, shown by the
        // lock link appearing.
        http("admin", "POST", "/admin/jobs?run=automaticUnlockJob", null);
        http("admin", "POST", "/admin/jobs?run=clusterManagerJob", null);
        assertFalse(lifecycle.isStarted());
        http("admin", "POST", "/admin/plugins?disable=com.atlassian.confluence.extra.officeconnector", null);
        http("admin", "POST", "/admin/plugins?enable=com.atlassian.confluence.extra.officeconnector", null);
        assertFalse(lifecycle.isStarted());
        http("admin", "POST", "/admin/jobs?run=clusterManagerJob", null);
        assertTrue(links("alice", "notes.txt").contains("id=\"lock\""));
        // Removing the node entry from the cluster master cache and rerunning the job writes this
        // node's description back as the value.
        Cache masters = ((CacheManager) bean("cacheManager")).getCache("com.obrono.plugins.cluster.ClusterHelper.clusterMaster");
        masters.remove("node");
        http("admin", "POST", "/admin/jobs?run=clusterManagerJob", null);
        assertEquals(((ClusterManager) bean("clusterManager")).getThisNodeInformation().getDescription(), masters.get("node"));
    }

    private static String gliffy(String change) throws Exception {
        // A null change sends a GET that just lists module states; otherwise a POST applies
        // enable= or disable= and its body is read for the same key=state listing.
        return http("admin", change == null ? "GET" : "POST", "/admin/plugins" + (change == null ? "" : "?" + change), null).body;
    }

    @Test
    public void gliffyLinkModulesFollowThePluginEvents() throws Exception {
        String modules = "com.gliffy.integration.confluence:";
        String[] links = {"gliffyattachmentviewlinkNewWindow", "gliffyattachmentviewlinkSameWindow", "gliffy-attachment-edit-link-newwindow", "gliffy-attachment-edit-link"};
        for (String link : links)
            assertTrue(gliffy(null).contains(modules + link + "=disabled"));
        // Enabling the first link module does not take effect while the Gliffy plugin is enabled,
        // whereas the fourth does. Disabling the whole plugin reports all four as enabled, and
        // enabling it again reports all four as disabled.
        assertTrue(gliffy("enable=" + modules + links[0]).contains(modules + links[0] + "=disabled"));
        assertTrue(gliffy("enable=" + modules + links[3]).contains(modules + links[3] + "=enabled"));
        String disabled = gliffy("disable=com.gliffy.integration.confluence");
        for (String link : links)
            assertTrue(disabled.contains(modules + link + "=enabled"));
        String enabled = gliffy("enable=com.gliffy.integration.confluence");
        for (String link : links)
            assertTrue(enabled.contains(modules + link + "=disabled"));
    }
}
