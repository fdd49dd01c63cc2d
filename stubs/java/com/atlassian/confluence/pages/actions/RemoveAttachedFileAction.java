// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.actions.beans.AttachmentBean;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

/** Removes the file named fileName from the page. */
public class RemoveAttachedFileAction extends AbstractPageAwareAction {
    private AttachmentManager attachmentManager;
    private String fileName;

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setAttachmentBean(AttachmentBean attachmentBean) {
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public Attachment getAttachment() {
        return attachmentManager.getAttachment(getPage(), fileName);
    }

    /** Removing a file needs edit permission on its page. */
    public boolean isPermitted() {
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.EDIT, getPage());
    }

    public String execute() {
        Attachment attachment = getAttachment();
        if (attachment == null) {
            addActionError("No file named {0} on this page", new Object[] {fileName});
            return ERROR;
        }
        attachmentManager.removeAttachmentFromServer(attachment);
        return SUCCESS;
    }
}
