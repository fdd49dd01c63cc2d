package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.cluster.ClusterHelper;
import com.obrono.plugins.lockpoint.xrefs.PluginXrefManager;
import com.atlassian.confluence.util.GeneralUtil;

import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plugin's lifecycle. startup() comes from LifecycleFilter.init and from a licence event of
 * another node; it initialises at once unless this is a cold start (no plugin-enabled event yet),
 * which waits for the host's ready message that LifecycleAppender hands to callFi(). Initialising,
 * once per cycle, starts the plugin module toggles and sends the first-install mail.
 */
public class StartupAndShutdown {
	private static final Logger log = LoggerFactory.getLogger(StartupAndShutdown.class);

	private PluginXrefManager pluginXrefManager;
	private ObronoNotificationManager obronoNotificationManager;
	private ClusterHelper clusterHelper;
	private LifecycleAppender appender;

	private volatile boolean initialized = false;
	private volatile boolean shuttingDown = false;
	private volatile boolean receivedAppenderInit = false;
	private volatile boolean receivedPluginEnabledEvent = false;
	private volatile boolean receivedClusterPluginEnabledEvent = false;
	private volatile boolean fixDeadlock = false;

	public void setPluginXrefManager(PluginXrefManager pluginXrefManager) {
		this.pluginXrefManager = pluginXrefManager;
	}

	public void setObronoNotificationManager(ObronoNotificationManager obronoNotificationManager) {
		this.obronoNotificationManager = obronoNotificationManager;
	}

	public void setClusterHelper(ClusterHelper clusterHelper) {
		this.clusterHelper = clusterHelper;
	}

	public synchronized void startup() {
		if (appender == null) {
			appender = new LifecycleAppender(this);
			LogManager.getRootLogger().addAppender(appender);
		}
		if (isColdStart()) {
			log.debug("Cold start: waiting for the ready message");
			return;
		}
		initialize();
	}

	/** No plugin-enabled event has arrived, from this node or another. */
	public boolean isColdStart() {
		return !receivedPluginEnabledEvent && !receivedClusterPluginEnabledEvent;
	}

	/** The host is ready to serve. */
	public void callFi() {
		initialize();
	}

	/** Runs on a thread of its own while the plugin updates itself (setFixDeadlock). */
	public void initialize() {
		if (!fixDeadlock) {
			doInitialize();
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				doInitialize();
			}
		}, "Lockpoint initialisation").start();
	}

	private void doInitialize() {
		synchronized (this) {
			if (initialized || shuttingDown)
				return;
			initialized = true;
		}
		log.debug("Initialising");
		pluginXrefManager.startToggles();
		obronoNotificationManager.sendFirstInstallNotification();
	}

	public boolean isReady() {
		return receivedAppenderInit;
	}

	public void setReceivedAppenderInit(boolean receivedAppenderInit) {
		this.receivedAppenderInit = receivedAppenderInit;
	}

	/** Only records the event; startup(), callFi() and the cluster manager job act on it. */
	public void setReceivedPluginEnabledEvent(boolean received) {
		receivedPluginEnabledEvent = received;
	}

	public void setReceivedClusterPluginEnabledEvent(boolean received) {
		receivedClusterPluginEnabledEvent = received;
	}

	public void setFixDeadlock(boolean fixDeadlock) {
		this.fixDeadlock = fixDeadlock;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isEnabled() {
		return isInitialized();
	}

	public boolean isStarted() {
		return initialized && !shuttingDown;
	}

	public boolean isShuttingDown() {
		return shuttingDown;
	}

	/** Stops the toggles; while shutting down they leave the other plugins' modules as they are. */
	public void destroy() {
		initialized = false;
		pluginXrefManager.stopToggles(shuttingDown);
	}

	public void restart() {
		destroy();
		initialize();
	}

	public synchronized void shutdown() {
		shuttingDown = true;
		destroy();
		if (appender != null) {
			LogManager.getRootLogger().removeAppender(appender);
			appender = null;
		}
		clusterHelper.clearNodeStatus();
	}

	public static int getBuildNumber() {
		return Integer.parseInt(GeneralUtil.getBuildNumber());
	}
}
