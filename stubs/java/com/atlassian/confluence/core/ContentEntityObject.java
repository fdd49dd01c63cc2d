// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.Attachment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A piece of content with its attachments. */
public abstract class ContentEntityObject {
    private final long id;
    private boolean deleted;
    private final List<Attachment> attachments = new CopyOnWriteArrayList<Attachment>();

    protected ContentEntityObject(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public Attachment getAttachmentNamed(String fileName) {
        for (Attachment attachment : attachments)
            if (attachment.getFileName().equals(fileName))
                return attachment;
        return null;
    }
}
