/*
 * Shows a web item only when the global path-auth setting in Bandana storage agrees with the value
 * this condition was configured with. init reads the expected flag once, and each shouldDisplay
 * call reads the stored setting afresh, so a change to that setting applies on the next render.
 */
package com.obrono.plugins.lockpoint.conditions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Determine whether to show the path auth vs receiver link value
 */
public class ConditionPathAuth implements Condition {

	private static final Logger LOG = LoggerFactory.getLogger(ConditionCanAccessOfficeLinks.class);

	//******************************************************************
	
	private Boolean pathAuth;
	
	private BandanaManager bandanaManager;
	
	public void setBandanaManager(BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}

	
	@SuppressWarnings("rawtypes")
	@Override
	public void init(Map map) {
		// parseBoolean ignores case and gives false for anything else, so "TRUE" gives true while
		// "yes" or a missing parameter gives false.
		this.pathAuth = Boolean.parseBoolean((String) map.get("pathauth"));
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean shouldDisplay(Map map) {
		Boolean usePathAuth = (Boolean) bandanaManager.getValue(new ConfluenceBandanaContext(),
				"com.atlassian.confluence.officeconnector.usePathAuth");

		
		// -------------------------------------------------------------------------
		
		// Show when the configured setting (unset counts as false) matches the expected one
		boolean match = pathAuth.booleanValue() == (usePathAuth != null && usePathAuth.booleanValue());

		return match;
	}
}
