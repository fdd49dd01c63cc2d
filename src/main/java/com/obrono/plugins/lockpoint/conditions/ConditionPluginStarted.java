/*
 * Hides its web items until the injected StartupAndShutdown reports that the plugin has started.
 * The component must be injected through the setter before the first shouldDisplay call.
 */
package com.obrono.plugins.lockpoint.conditions;

import com.obrono.plugins.lockpoint.StartupAndShutdown;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This condition is used to determine whether the plugin has started.
 */
public class ConditionPluginStarted implements Condition {

	private static final Logger LOG = LoggerFactory.getLogger(ConditionPluginStarted.class);

	private StartupAndShutdown startupAndShutdown;

	@SuppressWarnings("rawtypes")
	@Override
	public void init(Map map) {}
	
	//******************************************************************
	
	//Injectors
	
	
	public void setStartupAndShutdown(StartupAndShutdown startupAndShutdown) {
		this.startupAndShutdown = startupAndShutdown;
	}
	
	//******************************************************************
	
	@SuppressWarnings("rawtypes")
	@Override
	public boolean shouldDisplay(Map map) {
		// Nothing is cached, so items appear on the first render after the started flag turns
		// true.
		return startupAndShutdown.isStarted();
	}
}
