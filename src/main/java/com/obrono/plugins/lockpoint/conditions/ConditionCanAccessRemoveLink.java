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
 * Used to determine if the lock/unlock screen should be linked for the
 * current page and user.
 */
public class ConditionCanAccessRemoveLink implements Condition {

	private static final Logger LOG = LoggerFactory.getLogger(ConditionCanAccessRemoveLink.class);
	
	@SuppressWarnings("rawtypes")
	@Override
	public void init(Map map) {}

	/**
	 * Shows the link unless another user holds the checkout. Attachments on content that is not an
	 * AbstractPage are never restricted, so they always show it. A context without an attachment
	 * hides it.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean shouldDisplay(Map map) {
		DefaultWebInterfaceContext context = new DefaultWebInterfaceContext(map);
		Attachment a = context.getAttachment();
		if (a == null) return false;
		ContentEntityObject content = a.getContent();
		
		if (!(content instanceof AbstractPage)) {
            return true;
        }
		
		//If not checked out, nothing restricts the link
		AttachmentCheckout ac = new AttachmentCheckout(content, a.getFileName());
		if (!ac.isCheckedOut()) return true;
		
		// Held by someone else hides the link; held by the current user falls through and shows
		// it.
		if (!ac.isCheckedOutByCurrentUser()) return false;
		
		return true;
	}
}
