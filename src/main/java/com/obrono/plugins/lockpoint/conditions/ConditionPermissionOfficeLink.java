/*
 * Decides whether a link appears for the attachment in the web-interface context. No attachment or
 * no user hides it, an attachment on content other than an AbstractPage shows it, and otherwise
 * the user needs edit permission on the owning content rather than on the attachment itself. The
 * PermissionManager is injected through its setter and must be set before shouldDisplay runs.
 */
package com.obrono.plugins.lockpoint.conditions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.web.Condition;
import com.atlassian.user.User;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This condition is used to determine whether the current user
 * has edit permission on the page of the current attachment.
 */

public class ConditionPermissionOfficeLink implements Condition {
	
	@SuppressWarnings("unused")
	private static final Logger LOG = LoggerFactory.getLogger(ConditionPermissionOfficeLink.class);

	//******************************************************************
	
	private PermissionManager permissionManager;

	@SuppressWarnings("rawtypes")
	@Override
	public void init(Map map) {}
	
	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}
	
	//******************************************************************
	
	@SuppressWarnings("rawtypes")
	@Override
	public boolean shouldDisplay(Map map) {
		DefaultWebInterfaceContext context = new DefaultWebInterfaceContext(map);
		Attachment a = context.getAttachment();
		
		if (a == null) return false;
		
		ContentEntityObject content = a.getContent();
		
		// The type test runs before the user check, so attachments whose content is not an
		// AbstractPage show the link even when the context has no user.
		if (!(content instanceof AbstractPage)) {
            return true;
        }

		User user = context.getUser();

		if (user == null) return false;		

		// Return true if the user has edit permission on the page
		return permissionManager.hasPermission(user, Permission.EDIT, content);
	}
}
