// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayList;
import java.util.List;

/** Stores, replaces, moves and removes the attachments of content. */
public class AttachmentManager {
    private final PageManager pageManager;

    public AttachmentManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        return content == null ? null : content.getAttachmentNamed(fileName);
    }

    public List getLatestVersionsOfAttachments(ContentEntityObject content) {
        return new ArrayList<Attachment>(content.getAttachments());
    }

    /** Replaces the file of that name, or attaches a new one. */
    public synchronized Attachment saveAttachment(ContentEntityObject content, String fileName, String contentType, byte[] data) {
        Attachment attachment = content.getAttachmentNamed(fileName);
        if (attachment != null) {
            attachment.replace(contentType, data);
            return attachment;
        }
        attachment = new Attachment(pageManager.nextId(), content, fileName, contentType, data);
        content.getAttachments().add(attachment);
        return attachment;
    }

    public synchronized void removeAttachmentFromServer(Attachment attachment) {
        attachment.getContent().getAttachments().remove(attachment);
    }

    /** Moves the file to other content or another name, replacing a file already there. */
    public synchronized void moveAttachment(Attachment attachment, String fileName, ContentEntityObject content) {
        Attachment existing = content.getAttachmentNamed(fileName);
        if (existing != null && existing != attachment)
            removeAttachmentFromServer(existing);
        attachment.getContent().getAttachments().remove(attachment);
        attachment.move(content, fileName);
        content.getAttachments().add(attachment);
    }
}
