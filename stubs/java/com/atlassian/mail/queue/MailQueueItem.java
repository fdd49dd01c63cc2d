// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.mail.queue;

/** An item of the mail queue. */
public interface MailQueueItem {
    void send();
}
