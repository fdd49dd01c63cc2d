// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/** The attachments page of a page; a multipart post uploads files file_0 to file_N onto it. */
public class ViewPageAttachmentsAction extends AbstractPageAwareAction {
    protected AttachmentManager attachmentManager;

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public MultiPartRequestWrapper getMultiPartRequest() {
        HttpServletRequest request = ServletActionContext.getRequest();
        return request instanceof MultiPartRequestWrapper ? (MultiPartRequestWrapper) request : null;
    }

    public int getMaxAttachments() {
        return 5;
    }

    /** Viewing is checked as for every page; an upload needs leave to add attachments to the page. */
    public boolean isPermitted() {
        return getMultiPartRequest() == null || permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.getUser(), getPage(), Attachment.class);
    }

    protected void validateUpload() {
        if (getMultiPartRequest().hasErrors())
            for (Object error : getMultiPartRequest().getErrors())
                addActionError(String.valueOf(error));
    }

    public void validate() {
        if (getMultiPartRequest() != null)
            validateUpload();
    }

    public String execute() {
        MultiPartRequestWrapper upload = getMultiPartRequest();
        if (upload == null)
            return SUCCESS;
        for (int i = 0; i < getMaxAttachments(); ++i) {
            File[] files = upload.getFiles("file_" + i);
            if (files == null || files.length == 0 || files[0] == null)
                continue;
            try {
                attachmentManager.saveAttachment(getPage(), upload.getFileNames("file_" + i)[0],
                        upload.getContentTypes("file_" + i)[0], Files.readAllBytes(files[0].toPath()));
            } catch (IOException e) {
                addActionError("Could not read the uploaded file: " + e.getMessage());
                return INPUT;
            }
        }
        return SUCCESS;
    }

    public List getLatestVersionsOfAttachments() {
        return attachmentManager.getLatestVersionsOfAttachments(getPage());
    }
}
