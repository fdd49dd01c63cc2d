// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;

import java.util.GregorianCalendar;

import org.apache.commons.lang.StringUtils;

/**
 * The properties form of an attachment: moves it to newParentPage ("SPACE:Title", "Title" or
 * "/yyyy/mm/dd/Title") and renames it to newFileName.
 */
public class MoveAttachmentAction extends AbstractPageAwareAction {
    private PageManager pageManager;
    private AttachmentManager attachmentManager;
    private String fileName;
    private String newFileName;
    private String newParentPage;
    private Attachment attachment;

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The version is dropped, since this stub keeps one copy per attachment, while Confluence
     * keeps each uploaded version.
     */
    public void setVersion(int version) {
    }

    public void setNewFileName(String newFileName) {
        this.newFileName = newFileName;
    }

    /** The current name when no new one was given. */
    public String getNewFileName() {
        return StringUtils.isBlank(newFileName) ? fileName : newFileName;
    }

    public void setNewParentPage(String newParentPage) {
        this.newParentPage = newParentPage;
    }

    public String getNewParentPage() {
        return newParentPage;
    }

    public void bootstrap() {
        attachment = attachmentManager.getAttachment(getPage(), fileName);
    }

    public Attachment getAttachment() {
        if (attachment == null)
            bootstrap();
        return attachment;
    }

    private AbstractPage getTargetPage() {
        if (StringUtils.isBlank(newParentPage))
            return getPage();
        String[] parts = newParentPage.split(":");
        String spaceKey = parts.length == 2 ? parts[0] : getPage().getSpaceKey();
        String title = parts.length == 2 ? parts[1] : newParentPage;
        String[] blog = title.split("/");
        if (title.matches("/\\d{4}/\\d{2}/\\d{2}/.+"))
            return pageManager.getBlogPost(spaceKey, blog[4],
                    new GregorianCalendar(Integer.parseInt(blog[1]), Integer.parseInt(blog[2]) - 1, Integer.parseInt(blog[3])));
        return pageManager.getPage(spaceKey, title);
    }

    /** Moving needs edit permission on the page and on the destination; a missing one is validate()'s error. */
    public boolean isPermitted() {
        User user = AuthenticatedUserThreadLocal.getUser();
        AbstractPage target = getTargetPage();
        return permissionManager.hasPermission(user, Permission.EDIT, getPage()) && (target == null || permissionManager.hasPermission(user, Permission.EDIT, target));
    }

    public void validate() {
        if (getAttachment() == null)
            addActionError("No file named {0} on this page", new Object[] {fileName});
        else if (getTargetPage() == null)
            addActionError("No page named {0}", new Object[] {newParentPage});
    }

    public String execute() {
        attachmentManager.moveAttachment(getAttachment(), getNewFileName(), getTargetPage());
        return SUCCESS;
    }
}
