package com.obrono.plugins.lockpoint.conditions;

import com.obrono.plugins.lockpoint.AttachmentCheckout;
import com.obrono.plugins.lockpoint.LockpointUtil;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to determine if the lock/unlock screen should be linked for the
 * current page and user.
 */
public class ConditionCanAccessUnlockLink implements Condition {

	private static final Logger LOG = LoggerFactory.getLogger(ConditionCanAccessUnlockLink.class);

	//******************************************************************
	
	private LockpointUtil lockpointUtil;
	
	/**
	 * Injected by setter. shouldDisplay uses it only when the attachment is checked out by someone
	 * other than the current user.
	 */
	public void setLockpointUtil(LockpointUtil lockpointUtil) {
		this.lockpointUtil = lockpointUtil;
	}
	
	//******************************************************************
	
	@SuppressWarnings("rawtypes")
	@Override
	public void init(Map map) {}

	/**
	 * The holder always sees the unlock link. Anyone else sees it only while a checkout exists and
	 * they have checkout permission in the space.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean shouldDisplay(Map map) {
		DefaultWebInterfaceContext context = new DefaultWebInterfaceContext(map);
		Attachment a = context.getAttachment();
		ContentEntityObject content = a.getContent();
		
		// Attachments on content that is not an AbstractPage get no unlock link, unlike the
		// remove-link condition, which shows it there.
		if (!(content instanceof AbstractPage)) {
            return false;
        }
		
		// If checked out by user, return true
		AttachmentCheckout ac = new AttachmentCheckout(content, a.getFileName());
		if (ac.isCheckedOutByCurrentUser()) return true;	

		// Otherwise only if it is checked out and the user has checkout permission in the space
		return
				ac.isCheckedOut()
				&& lockpointUtil.hasCheckoutPermission(AuthenticatedUserThreadLocal.getUser(), context.getSpace());

	}
}
