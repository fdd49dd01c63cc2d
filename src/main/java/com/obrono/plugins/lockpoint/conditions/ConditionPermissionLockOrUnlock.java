/*
 * Decides whether lock and unlock controls appear for the attachment in the web-interface context,
 * using Confluence permissions rather than any current checkout. No attachment or no user hides
 * them, an attachment on content other than an AbstractPage always shows them, and otherwise
 * permission to add attachments to the content or edit permission on the attachment itself is
 * enough. The PermissionManager must be injected before use.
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
 * can unlock and/or lock the current attachment.
 */

public class ConditionPermissionLockOrUnlock implements Condition {

	private static final Logger LOG = LoggerFactory.getLogger(ConditionPermissionLockOrUnlock.class);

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
		
		// Contexts with no attachment hide the controls instead of failing on getContent below.
		if (a == null) return false;
		
		ContentEntityObject content = a.getContent();
		
		if (!(content instanceof AbstractPage)) {
            return true;
        }

		User user = context.getUser();

		// A context without a user is refused before any permission lookup.
		if (user == null) return false;		
		
		//If the user can neither create an attachment nor edit this one, they
		//can't lock/unlock
		if (
				permissionManager.hasCreatePermission(user, content, Attachment.class)
				|| permissionManager.hasPermission(user, Permission.EDIT, a)) {
			return true;
		}
		return false;
	}
}
