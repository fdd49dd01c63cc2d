/*
 * Web-item condition for the "notify me" link. It shows the link only when another user has locked
 * an attachment on a page and the current user has no notification on it yet.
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

public class ConditionCanAccessNotifyMeLink implements Condition {
    private final static Logger logger = LoggerFactory.getLogger(ConditionCanAccessNotifyMeLink.class);

    public void init(Map map) {
    }
    
    public boolean shouldDisplay(Map map) {
        DefaultWebInterfaceContext ctx = new DefaultWebInterfaceContext(map);
        Attachment attachment = ctx.getAttachment();
        // A context without an attachment hides the link.
        if (attachment == null) return false;
        ContentEntityObject ceo = attachment.getContent();
        
        if (!(ceo instanceof AbstractPage))
            return false;
    
        AttachmentCheckout acc = new AttachmentCheckout(ceo, attachment.getFileName());
    
        String user = AuthenticatedUserThreadLocal.getUsername();
        // An existing notification hides this link; for the same lock state the
        // cancel-notification condition shows its link instead.
        if (!acc.isLockedByOther() || acc.hasNotification(user))
            return false;

        return true;
    }
}
