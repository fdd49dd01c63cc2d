/*
 * Web-item condition for the link that cancels a lock notification. It shows the link only for an
 * attachment on a page that another user has locked and on which the current user already has a
 * notification.
 */
package com.obrono.plugins.lockpoint.conditions;

import com.obrono.plugins.lockpoint.AttachmentCheckout;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionCanAccessCancelNotificationLink implements Condition {
    private final static Logger logger = LoggerFactory.getLogger(ConditionCanAccessCancelNotificationLink.class);

    public void init(Map map) {
    }
    
    /**
     * Shown only when another user holds the lock and the current user already has a notification
     * on it. A context without an attachment hides the link.
     */
    public boolean shouldDisplay(Map map) {
        DefaultWebInterfaceContext ctx = new DefaultWebInterfaceContext(map);
        Attachment attachment = ctx.getAttachment();
        if (attachment == null) return false;
        // Attachments owned by content that is not an AbstractPage never show the link.
        ContentEntityObject ceo = attachment.getContent();
        
        if (!(ceo instanceof AbstractPage))
            return false;

        AttachmentCheckout acc = new AttachmentCheckout(ceo, attachment.getFileName());
    
        // The current user's name is the key that hasNotification checks against.
        String user = AuthenticatedUserThreadLocal.getUsername();
        // Both tests must pass: not locked by someone else, or no notification for this user,
        // hides the link.
        if (!acc.isLockedByOther() || !acc.hasNotification(user))
            return false;

        return true;
    }
}
