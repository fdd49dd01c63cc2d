package com.obrono.plugins.lockpoint.actions;

import com.obrono.plugins.lockpoint.AttachmentCheckout;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.actions.RemoveAttachedFileAction;
import com.atlassian.confluence.pages.actions.beans.AttachmentBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extend Confluence's RemoveAttachedFileAction to prevent the deletion of a checked-out file.
 */
public class OverrideRemoveAttachmentAction extends RemoveAttachedFileAction
{
	/** Our logger */
	private static final Logger logger = LoggerFactory.getLogger(OverrideRemoveAttachmentAction.class);
	
	public void setAttachmentManager(AttachmentManager manager) { super.setAttachmentManager(manager); }
	
	public void setAttachmentBean(AttachmentBean bean) { super.setAttachmentBean(bean); }

	
	/**
	 * Override Confluence's <code>execute</code> method to prevent attempts to delete
	 * a checked-out attachment.
	 *
	 * @return Confluence's success view if the attachment has not been checked out, otherwise an error
	 */
	public String execute()
	{
		Attachment attachment = getAttachment();

		// Stays null when no attachment is found, which also skips the cleanup after the delete.
		AttachmentCheckout checkout = null;

		if ( attachment != null ) {
			checkout = new AttachmentCheckout( attachment.getContent(), attachment.getFileName() );
			// Deletion is refused only when another user holds the checkout. An unlocked file, or
			// one held by the current user, may be removed.
			if ( checkout.isCheckedOut() && !checkout.isCheckedOutByCurrentUser() ) {
				addActionError(getText("com.obrono.plugins.lockpoint.filecheckedouttootheruser",
						new Object[]{attachment.getFileName(),checkout.getCheckedOutUsername()}));
				return "error";
			}
		}
		
		// we don't demand the current user has a file checked out in order to delete it.
		// but we do demand no one else has it checked out.
		
		String ret;
		
		// Checkout data is cleared only after a successful delete; a failed delete leaves it in
		// place.
		if ( (ret = super.execute()).equals("success") && checkout != null ) {
			// no other user has it checked out, so clean up the checkout data
			logger.debug( "Removing lockpoint data for " + checkout );
			checkout.setCheckedOut( false );
		}
		
		return ret;
	}
}
