/*
 * Toggle that, once started, switches off four attachment link modules of the plugin named by
 * getModuleKey() and creates a LockDecoratorRegistrar; disable undoes both. Switching the modules
 * is gated by ClusterHelper.shouldPerform with this class's name plus the enable or disable
 * suffix, while the registrar is created and released on each node without that check. Each module
 * is touched only if getPluginModule finds it, so a plugin that lacks some of them is still
 * handled.
 */
package com.obrono.plugins.lockpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GliffyPluginModule extends AbstractPluginModuleToggle {
	private static final Logger log = LoggerFactory.getLogger(GliffyPluginModule.class);
	/**
	 * Non-null only from a successful enable until the next disable, which unregisters it.
	 */
	private AbstractDecoratorRegistrar moduleGuard;
	/**
	 * Only these two names are switched back off by disableModule; the two edit-link modules
	 * handled in enable and disable are not listed.
	 */
	private static String[] moduleNames = {
		"gliffyattachmentviewlinkNewWindow",
		"gliffyattachmentviewlinkSameWindow"
	};
	
	public GliffyPluginModule() {
		super();
		moduleGuard = null;
	}

	@Override
	public final String getModuleKey() {
		return "com.gliffy.integration.confluence";
	}
	
	@Override
	public final void enableIfPluginEnabled() {
		super.enableIfPluginEnabled();
	}
	
	@Override
	final public Boolean enable() {
		if(!super.enable())
			return false;
		
		// Any exception is logged and enable still returns true, so started stays set. If a module
		// call throws, the registrar is not created.
		try {
			if(getClusterHelper().shouldPerform(getClass().getName() + enableSuffix)) {
				if(getPluginAccessor().getPluginModule("com.gliffy.integration.confluence:gliffyattachmentviewlinkNewWindow") != null)
					getPluginController().disablePluginModule("com.gliffy.integration.confluence:gliffyattachmentviewlinkNewWindow");
				if(getPluginAccessor().getPluginModule("com.gliffy.integration.confluence:gliffyattachmentviewlinkSameWindow") != null)
					getPluginController().disablePluginModule("com.gliffy.integration.confluence:gliffyattachmentviewlinkSameWindow");
				if(getPluginAccessor().getPluginModule("com.gliffy.integration.confluence:gliffy-attachment-edit-link-newwindow") != null)
					getPluginController().disablePluginModule("com.gliffy.integration.confluence:gliffy-attachment-edit-link-newwindow");
				if(getPluginAccessor().getPluginModule("com.gliffy.integration.confluence:gliffy-attachment-edit-link") != null)
					getPluginController().disablePluginModule("com.gliffy.integration.confluence:gliffy-attachment-edit-link");
			}
			
			moduleGuard = new LockDecoratorRegistrar();
		} catch(Exception e) {
			log.error("Could not handle enablement of plugin: " + e);
		}
		
		return true;
	}
		
	@Override
	final public Boolean disable(Boolean force) {
		if(!super.disable(force))
			return false;
		
		// Modules are switched back on only when the plugin itself is still enabled, force is
		// false and shouldPerform approves; with force true they stay off.
		if(isModuleEnabled() == true && force == false &&
				getClusterHelper().shouldPerform(getClass().getName() + disableSuffix)) {
			if(getPluginAccessor().getPluginModule("com.gliffy.integration.confluence:gliffyattachmentviewlinkNewWindow") != null)
				getPluginController().enablePluginModule("com.gliffy.integration.confluence:gliffyattachmentviewlinkNewWindow");
			if(getPluginAccessor().getPluginModule("com.gliffy.integration.confluence:gliffyattachmentviewlinkSameWindow") != null)
				getPluginController().enablePluginModule("com.gliffy.integration.confluence:gliffyattachmentviewlinkSameWindow");
			if(getPluginAccessor().getPluginModule("com.gliffy.integration.confluence:gliffy-attachment-edit-link-newwindow") != null)
				getPluginController().enablePluginModule("com.gliffy.integration.confluence:gliffy-attachment-edit-link-newwindow");
			if(getPluginAccessor().getPluginModule("com.gliffy.integration.confluence:gliffy-attachment-edit-link") != null)
				getPluginController().enablePluginModule("com.gliffy.integration.confluence:gliffy-attachment-edit-link");
		}
		// Runs whatever force or shouldPerform say, so each node releases its own registrar.
		if(moduleGuard != null) {
			moduleGuard.unregisterComponents();
			moduleGuard = null;
		}
		return true;
	}

	@Override
	final public String[] getModuleNames() {
		return moduleNames;
	}
}
