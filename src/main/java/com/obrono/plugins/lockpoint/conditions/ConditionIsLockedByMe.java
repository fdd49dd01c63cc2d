package com.obrono.plugins.lockpoint.conditions;

import com.obrono.plugins.lockpoint.AttachmentCheckout;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to determine if the attachment is locked by the current user
 */
public class ConditionIsLockedByMe implements Condition {

	private static final Logger LOG = LoggerFactory.getLogger(ConditionCanAccessUnlockLink.class);

	//******************************************************************
	
	@SuppressWarnings("rawtypes")
	@Override
	public void init(Map map) {}

	/**
	 * True only when the current user holds the checkout. A context without an attachment, an
	 * unlocked attachment, one held by another user, or any attachment on content that is not an
	 * AbstractPage gives false.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean shouldDisplay(Map map) {
		DefaultWebInterfaceContext context = new DefaultWebInterfaceContext(map);
		Attachment a = context.getAttachment();
		if (a == null) return false;
		ContentEntityObject content = a.getContent();
		
		if (!(content instanceof AbstractPage)) {
            return false;
        }
		
		// -------------------------------------------------------------------------
		
		AttachmentCheckout ac = new AttachmentCheckout(content, a.getFileName());
		return ac.isCheckedOutByCurrentUser();
	}
}
