/*
 * Lists the attachment checkouts in the current space, 20 entries per page, and lets the user
 * release selected ones. doDefault checks checkout permission, fetches every checked-out entry for
 * the space, sorts it and cuts out the page that starts at startIndex. doUnlockFiles turns each
 * submitted "pageid:fname" key into an entry through findLockEntry, clears its checkout and
 * records a message, then rebuilds the listing through doDefault. The view reads the current page
 * and the messages through the getters, and reads each row through the getResult helpers.
 */
package com.obrono.plugins.lockpoint.actions;

import bucket.core.actions.PaginationSupport;

import com.obrono.plugins.lockpoint.AttachmentCheckout;
import com.obrono.plugins.lockpoint.LockpointUtil;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewSpaceLocksAction extends AbstractSpaceAction implements SpaceAware {
	private static final Logger logger = LoggerFactory.getLogger(ViewSpaceLocksAction.class);

    /**
     * Offset of the first row shown, handed to PaginationSupport; left at 0 it selects the first
     * page.
     */
    private int startIndex;
    private PaginationSupport paginationSupport = null;
    /**
     * Only the slice for the current page; attachments holds the full sorted list it is cut from.
     */
    private List pagedAttachments;
    private List attachments;
    /**
     * Keys in the form "pageid:fname"; while null, doUnlockFiles releases nothing and only
     * re-renders the list.
     */
    private List filesToCheckIn = null;
    /**
     * Success texts for released files, kept apart from action errors so the view can show both.
     */
    private List messages = new LinkedList();
    private LockpointUtil lockpointUtil;
    private PageManager pageManager;

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }
    
    public void setLockpointUtil(LockpointUtil lockpointUtil) {
    	this.lockpointUtil = lockpointUtil;
    }
	
    public String doDefault() {
    	// The check comes before any lookup, so on ERROR the list fields stay null.
    	if (!lockpointUtil.hasCheckoutPermission(AuthenticatedUserThreadLocal.getUser(), getSpace())) {
    		return ERROR;
    	}
        attachments = AttachmentCheckout.findCheckedOutInSpace(getSpace());
        // Sorts the returned list in place by the natural ordering of its elements, so
        // AttachmentCheckout must be Comparable.
        Collections.sort(attachments);
        // A new PaginationSupport is built on each call, so the page always reflects the list just
        // fetched.
        paginationSupport = new PaginationSupport(20);
        paginationSupport.setStartIndex(startIndex);
        paginationSupport.setItems(attachments);
        pagedAttachments = paginationSupport.getPage();
        return "input";
    }
    
    /**
     * @return webworks result
     */
    public String doUnlockFiles() {
    	// The same permission gate as the listing, so no checkout is cleared for a user who could
    	// not see the list.
    	if (!lockpointUtil.hasCheckoutPermission(AuthenticatedUserThreadLocal.getUser(), getSpace())) {
    		return ERROR;
    	}
    
        if (filesToCheckIn != null) {
            Iterator it = filesToCheckIn.iterator();
            while (it.hasNext()) {
                String lockKey = (String)it.next();
                AttachmentCheckout checkoutEntry;
                // Keys that are malformed or point at a page outside this space give null and are
                // skipped without a message.
                if ((checkoutEntry = findLockEntry(lockKey)) != null) {
                    // A file that is already checked in records an error, and the loop goes on
                    // with the remaining keys.
                    if (!checkoutEntry.isCheckedOut()) {
                        addActionError("com.obrono.plugins.lockpoint.actions.ViewSpaceLocksAction.notcheckedout", new Object[] {checkoutEntry.getFileName()});
                        continue;
                    }
                    checkoutEntry.setCheckedOut(false);
                    addMessage("com.obrono.plugins.lockpoint.actions.ViewSpaceLocksAction.checkedin", new Object[] {checkoutEntry.getFileName()});
                }
            }
        }
        // Reuses doDefault so the result page shows the list after the releases and repeats the
        // permission check.
        return doDefault();
    }

    private void addMessage(String messageKey, Object[] args) {
        // Resolves the message key with its arguments before storing it, so the list holds
        // display-ready text.
        messages.add(getText(messageKey, args));
    }

    public void setFilesToCheckIn(List fileList) {
        filesToCheckIn = fileList;
    }
    
    public List getFilesToCheckIn() {
        return filesToCheckIn;
    }

    public PaginationSupport getPaginationSupport() {
        return paginationSupport;
    }

    public List getPagedAttachments() {
        return pagedAttachments;
    }
    
    public List getMessages() {
        return messages;
    }

    /**
     * The action needs a space context and view permission on it.
     */
    public boolean isSpaceRequired() { return true; }
    public boolean isViewPermissionRequired() { return true; }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public Attachment getResultAttachment(AttachmentCheckout checkoutEntry) {
        return checkoutEntry.getAttachment();
    }

    public long getResultPageId(AttachmentCheckout checkoutEntry) {
        return checkoutEntry.getPageId();
    }

    public String getResultFilename(AttachmentCheckout checkoutEntry) {
        Attachment attachment;
        if ((attachment = checkoutEntry.getAttachment()) == null)
            return "(deleted)"; // keep a note that they deleted the file
        return attachment.getFileName();
    }

    public String getResultCheckedOutUsername(AttachmentCheckout checkoutEntry) {
        return checkoutEntry.getCheckedOutUsername();
    }
    
    public Date getResultCheckedOutDate(AttachmentCheckout checkoutEntry) {
        return checkoutEntry.getCheckedOutDate();
    }

    // pageid:fname
    private AttachmentCheckout findLockEntry(String id) {
        // Rejects a key with no colon (-1) and one that starts with a colon (0). For example,
        // "123:plan%20v2.doc" splits into page 123 and "plan%20v2.doc".
        int sep;
        if ((sep = id.indexOf(':')) <= 0)
            return null;
        String sPageId = id.substring(0, sep);
        String fname = id.substring(sep + 1);
        
        // A page id that is not numeric makes Long.parseLong throw NumberFormatException.
        AbstractPage p = pageManager.getAbstractPage(Long.parseLong(sPageId));
        // The page must exist and share this action's space key, so a request cannot reach
        // checkouts in another space.
        if (p == null || p.getSpace() == null || getSpace() == null
                || !getSpace().getKey().equals(p.getSpace().getKey()))
            return null;
        
        try {
          // Decodes the file name, so "plan%20v2.doc" becomes "plan v2.doc".
          fname = URLDecoder.decode(fname, "UTF8");
        } catch (UnsupportedEncodingException e) {
          // keep the undecoded name
        }
    
        return new AttachmentCheckout(p, fname);
    }
}
