/*
 * Decides whether the space-lock view is offered by asking the injected LockpointUtil whether the
 * current user has checkout permission in the space taken from the web-interface context. The
 * utility must be set through the setter before shouldDisplay runs.
 */
package com.obrono.plugins.lockpoint.conditions;

import com.obrono.plugins.lockpoint.LockpointUtil;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to determine if the current user may view the locks of the
 * current space.
 */
public class ConditionCanViewSpaceLocks implements Condition {

	private static final Logger LOG = LoggerFactory.getLogger(ConditionCanViewSpaceLocks.class);

	//******************************************************************
	
	private LockpointUtil lockpointUtil;
	
	public void setLockpointUtil(LockpointUtil lockpointUtil) {
		this.lockpointUtil = lockpointUtil;
	}
	
	//******************************************************************
	
	@SuppressWarnings("rawtypes")
	@Override
	public void init(Map map) {}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean shouldDisplay(Map map) {
		DefaultWebInterfaceContext context = new DefaultWebInterfaceContext(map);
		
		// The user is read from the request thread, not from the map, so the answer depends on who
		// is making the request being rendered.
		return lockpointUtil.hasCheckoutPermission(AuthenticatedUserThreadLocal.getUser(), context.getSpace());

	}
}
