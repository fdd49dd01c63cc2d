package com.obrono.plugins.lockpoint;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives Confluence logging events on startup. It gets attached as a Log4j appender
 * and listens for two particular messages:
 *  1. "com.atlassian.confluence.lifecycle" --> "Confluence is ready to serve"
 *  2. "com.atlassian.plugin.manager.DefaultPluginManager" --> "Updating plugin 'com.obrono.plugins.lockpoint'
 *      to 'com.obrono.plugins.lockpoint'"
 * When #1 is received, the appender init flag is set and FI is called; when #2 is received,
 * the fix-deadlock flag is set.
 */
public class LifecycleAppender extends AppenderSkeleton {

    private static final Logger log = LoggerFactory.getLogger(LifecycleAppender.class);

    private static final String CONFLUENCE_LIFECYCLE_LOGGER = "com.atlassian.confluence.lifecycle",
    		CONFLUENCE_LIFECYCLE_MESSAGE = "Confluence is ready to serve",
    		CONFLUENCE_BUNDLE_UPDATE_LOGGER = "com.atlassian.plugin.manager.DefaultPluginManager",
    		CONFLUENCE_BUNDLE_UPDATE_MESSAGE = "Updating plugin 'com.obrono.plugins.lockpoint' to 'com.obrono.plugins.lockpoint'";
    private StartupAndShutdown startupAndShutdown;
    
    public LifecycleAppender(StartupAndShutdown in_startupAndShutdown) {
        startupAndShutdown = in_startupAndShutdown;
    }

    @Override
    protected void append(LoggingEvent loggingEvent) {
        // Both matches compare the exact logger name and message text. Any change in that wording
        // means the flags are never set.
        if(loggingEvent.getLoggerName().equals(CONFLUENCE_BUNDLE_UPDATE_LOGGER) &&
           loggingEvent.getMessage().equals(CONFLUENCE_BUNDLE_UPDATE_MESSAGE)) {
            // Flag the self-update so that startup can work around the deadlock
            log.debug("Lockpoint self-update in process: applying CONF-21986 workaround");
            
            // The local variable hides the field. Both the deadlock flag and FI go to the
            // container's instance, while the ready flag below goes to the constructor's instance.
            ObronoPluginContainerManager obronoContainerManager;
            if((obronoContainerManager = ObronoPluginContainerManager.getInstance()) != null) {
                StartupAndShutdown startupAndShutdown;
                if((startupAndShutdown = (StartupAndShutdown)obronoContainerManager.getComponent("startupAndShutdown", StartupAndShutdown.class)) != null)
                    startupAndShutdown.setFixDeadlock(true);
            } else {
                log.error("Could not find APCM in order to do self-update");
            }
        } else if(loggingEvent.getLoggerName().equals(CONFLUENCE_LIFECYCLE_LOGGER) &&
           loggingEvent.getMessage().equals(CONFLUENCE_LIFECYCLE_MESSAGE)) {

            // Record that the ready message has arrived
            startupAndShutdown.setReceivedAppenderInit(true);
            
            log.debug("Ready to serve - calling FI");
            ObronoPluginContainerManager obronoContainerManager;
            if((obronoContainerManager = ObronoPluginContainerManager.getInstance()) != null) {
                StartupAndShutdown startupAndShutdown;
                if((startupAndShutdown = (StartupAndShutdown)obronoContainerManager.getComponent("startupAndShutdown", StartupAndShutdown.class)) != null)
                    startupAndShutdown.callFi();
            } else {
                log.error("Could not find APCM in order to do FI");
            }
            log.debug("Finished calling FI");
        }
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    public void close() {
    }

    /**
     * Events are matched on the logger name and raw message, so no layout is needed.
     */
    public boolean requiresLayout() {
        return false;
    }
}
