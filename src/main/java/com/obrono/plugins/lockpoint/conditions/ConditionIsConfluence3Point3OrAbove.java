package com.obrono.plugins.lockpoint.conditions;

import com.obrono.plugins.lockpoint.StartupAndShutdown;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conditionally show Lockpoint features based on whether or not the Confluence version is
 * 3.3 (build num 1911) or greater
 */
public class ConditionIsConfluence3Point3OrAbove implements Condition {

	private static final Logger LOG = LoggerFactory.getLogger(ConditionIsConfluence3Point3OrAbove.class);
	
	@SuppressWarnings("rawtypes")
	@Override
	public void init(Map map) {}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean shouldDisplay(Map map) {
		// The class comment gives 1911 as the 3.3 build. The comparison is inclusive, so that
		// build and every later one pass.
		if (StartupAndShutdown.getBuildNumber() >= 1911) return true;
		return false;
	}
}
