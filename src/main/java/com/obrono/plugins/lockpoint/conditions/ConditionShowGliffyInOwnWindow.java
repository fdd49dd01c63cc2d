package com.obrono.plugins.lockpoint.conditions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

/**
 * Check whether Gliffy 'Open in new window' is enabled
 */
public class ConditionShowGliffyInOwnWindow implements Condition {
	private BandanaManager bandanaManager;
	
	public void setBandanaManager(BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void init(Map map) {}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean shouldDisplay(Map map) {
		//If the own-window setting is not set, return false. Otherwise return its value.

		Object b = bandanaManager.getValue(
				ConfluenceBandanaContext.GLOBAL_CONTEXT, "com.gliffy.integration.confluence.KEY_EDITOR_OWN_WINDOW");
		// An unset key counts as disabled. A stored value is read from the global context and cast
		// straight to Boolean.
		if (b == null) return false;
		return (Boolean) b;
	}
}
