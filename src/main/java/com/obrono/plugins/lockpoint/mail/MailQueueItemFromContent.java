package com.obrono.plugins.lockpoint.mail;

import com.atlassian.confluence.mail.template.MailNotificationQueueItem;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.user.User;

import org.apache.commons.lang.StringEscapeUtils;

//  Mail queue item that sends the rendered, HTML-unescaped content as a plain text UTF-8 mail.
public class MailQueueItemFromContent extends MailNotificationQueueItem implements MailQueueItem
{
    String renderedSubject;
    String email;

    /**
     * The recipient's address is read once here, so recipient must not be null.
     */
    public MailQueueItemFromContent(User recipient, String appendToContent, String user)
    {
        super(recipient, appendToContent, user);
        this.email = recipient.getEmail();
    }
    
    @Override
    public void render()
    {
        // render, unescape, then assign the subject to a variable we can use in createMailObject
        this.renderedSubject = StringEscapeUtils.unescapeHtml(this.getRenderedContent(this.getSubject()));
        // Added to the context before the body is rendered, so the body template can show the
        // already rendered subject.
        this.addVelocityContextParam("subject", this.renderedSubject);
        
        // render, unescape, then set body to that
        this.body = StringEscapeUtils.unescapeHtml(this.getRenderedContent());
        
        this.clearContext();
    }
    
    @Override
    protected Email createMailObject()
    {
        Email outgoingMail = new Email(this.email);
        outgoingMail.setEncoding("UTF-8");
        outgoingMail.setSubject(this.renderedSubject);
        outgoingMail.setBody(this.body);
        
        // Plain text, since both the subject and the body were HTML-unescaped in render().
        outgoingMail.setMimeType("text/plain");
    
        return outgoingMail;
    }
}
