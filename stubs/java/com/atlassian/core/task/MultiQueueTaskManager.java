// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.core.task;

import com.atlassian.mail.queue.MailQueueItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The host's task queues; the "mail" queue sends each item as it arrives. */
public class MultiQueueTaskManager {
    private static final Logger log = LoggerFactory.getLogger(MultiQueueTaskManager.class);

    public void addTask(String queueName, MailQueueItem task) {
        if (!"mail".equals(queueName)) {
            log.error("No task queue named " + queueName);
            return;
        }
        try {
            task.send();
        } catch (RuntimeException e) {
            log.error("Could not send mail: " + e, e);
        }
    }
}
