// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.mail.template;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailServer;
import com.atlassian.mail.queue.MailQueueItem;

import java.util.HashMap;
import java.util.Map;

/** A queued mail whose subject and body are rendered with Velocity from its context params. */
public abstract class AbstractMailNotificationQueueItem implements MailQueueItem {
    private final Map<String, Object> context = new HashMap<String, Object>();
    private final String subject;
    protected String renderedSubject;

    protected AbstractMailNotificationQueueItem(String subject) {
        this.subject = subject;
    }

    public void addVelocityContextParam(String key, Object value) {
        context.put(key, value);
    }

    protected void clearContext() {
        context.clear();
    }

    public String getSubject() {
        return subject;
    }

    protected Map<String, Object> getContext() {
        return context;
    }

    protected String getRenderedContent(String text) {
        return VelocityUtils.getRenderedContent(text, context);
    }

    public abstract void render();

    protected abstract Email createMailObject();

    public void send() {
        render();
        MailServer.send(createMailObject());
    }
}
