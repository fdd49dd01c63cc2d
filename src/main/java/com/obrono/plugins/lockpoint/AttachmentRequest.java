/*
 * Plain data holder for one attachment request: the space and page it targets, plus the attachment
 * and its names, all in public mutable fields.
 */
package com.obrono.plugins.lockpoint;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;

public final class AttachmentRequest {
    public String name;
    public Space space;
    public String spaceKey;
    public AbstractPage page;
    public Attachment attachment;
    public String fileName;
}
