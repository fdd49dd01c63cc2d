// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.mail.template;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.mail.Email;

/** A mail to an address whose body is a Velocity template from the classpath. */
public class NonUserMailNotificationQueueItem extends AbstractMailNotificationQueueItem {
    private final String address;
    private final String template;
    private final String mimeType;
    private String body;

    public NonUserMailNotificationQueueItem(String address, String templateLocation, String templateName, String subject, String mimeType) {
        super(subject);
        this.address = address;
        this.template = templateLocation + templateName;
        this.mimeType = mimeType;
    }

    public void render() {
        renderedSubject = getRenderedContent(getSubject());
        body = VelocityUtils.getRenderedTemplate(template, getContext());
    }

    protected Email createMailObject() {
        Email email = new Email(address);
        email.setSubject(renderedSubject);
        email.setBody(body);
        email.setMimeType(mimeType);
        return email;
    }
}
