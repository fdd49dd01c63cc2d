// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import javax.servlet.http.HttpServletRequest;

/** Attaches the uploaded files to the content named by contentId. */
public class AttachFileAction extends ConfluenceActionSupport implements ServletRequestAware {
    private ContentEntityManager contentEntityManager;
    private AttachmentManager attachmentManager;
    private HttpServletRequest request;
    private long contentId;

    public void setContentEntityManager(ContentEntityManager contentEntityManager) {
        this.contentEntityManager = contentEntityManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }

    public long getContentId() {
        return contentId;
    }

    /** Adding attachments to the content; a missing content is validate()'s error. */
    public boolean isPermitted() {
        ContentEntityObject content = contentEntityManager.getById(contentId);
        return content == null || permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.getUser(), content, Attachment.class);
    }

    public void validate() {
        if (contentEntityManager.getById(contentId) == null)
            addActionError("No content with id {0}", new Object[] {String.valueOf(contentId)});
    }

    public String execute() {
        if (!(request instanceof MultiPartRequestWrapper))
            return INPUT;
        ContentEntityObject content = contentEntityManager.getById(contentId);
        for (AttachmentResource resource : new AttachmentUploadRequest((MultiPartRequestWrapper) request).getResources())
            attachmentManager.saveAttachment(content, resource.getFilename(), resource.getContentType(), resource.getBytes());
        return SUCCESS;
    }
}
