// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/** A file attached to content. */
public class Attachment {
    private final long id;
    private String fileName;
    private String contentType;
    private byte[] data;
    private ContentEntityObject content;

    public Attachment(long id, ContentEntityObject content, String fileName, String contentType, byte[] data) {
        this.id = id;
        this.content = content;
        this.fileName = fileName;
        this.contentType = contentType;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    /** The part after the last dot, as written; empty without one. */
    public String getFileExtension() {
        int dot = fileName.lastIndexOf('.');
        return dot == -1 ? "" : fileName.substring(dot + 1);
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getData() {
        return data;
    }

    public int getFileSize() {
        return data.length;
    }

    public ContentEntityObject getContent() {
        return content;
    }

    void replace(String contentType, byte[] data) {
        this.contentType = contentType;
        this.data = data;
    }

    void move(ContentEntityObject content, String fileName) {
        this.content = content;
        this.fileName = fileName;
    }

    public String toString() {
        return fileName;
    }
}
