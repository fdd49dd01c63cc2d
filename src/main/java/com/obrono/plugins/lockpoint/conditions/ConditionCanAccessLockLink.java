/*
 * Web-item condition for the lock link: it shows the link when the attachment is not on a page, or
 * when the attachment is not checked out by anyone.
 */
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

public class ConditionCanAccessLockLink implements Condition {
    private final static Logger logger = LoggerFactory.getLogger(ConditionCanAccessLockLink.class);

    public void init(Map map) {
    }
    
    public boolean shouldDisplay(Map map) {
        DefaultWebInterfaceContext ctx = new DefaultWebInterfaceContext(map);
        // The attachment is used without a null check, so the context must carry one.
        Attachment attachment = ctx.getAttachment();
        ContentEntityObject ceo = attachment.getContent();
        
        if (!(ceo instanceof AbstractPage))
            return true; // no lock management on non-pages
    
        AttachmentCheckout acc = new AttachmentCheckout(ceo, attachment.getFileName());
    
        // Any checkout hides the link, including one held by the current user.
        if (!acc.isCheckedOut())
            return true;
    
        return false;
    }
}
