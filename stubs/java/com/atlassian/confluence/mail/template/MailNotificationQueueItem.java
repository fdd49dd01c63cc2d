// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.mail.template;

import com.atlassian.mail.Email;
import com.atlassian.user.User;

/** A mail to a user whose body is the given Velocity text. */
public class MailNotificationQueueItem extends AbstractMailNotificationQueueItem {
    private final User recipient;
    private final String content;
    protected String body;

    public MailNotificationQueueItem(User recipient, String content, String subject) {
        super(subject);
        this.recipient = recipient;
        this.content = content;
    }

    protected String getRenderedContent() {
        return getRenderedContent(content);
    }

    public void render() {
        renderedSubject = getRenderedContent(getSubject());
        body = getRenderedContent();
    }

    protected Email createMailObject() {
        Email email = new Email(recipient.getEmail());
        email.setSubject(renderedSubject);
        email.setBody(body);
        return email;
    }
}
