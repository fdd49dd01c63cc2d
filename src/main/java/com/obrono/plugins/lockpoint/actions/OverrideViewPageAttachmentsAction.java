package com.obrono.plugins.lockpoint.actions;

import com.obrono.plugins.lockpoint.AttachmentCheckout;
import com.obrono.plugins.lockpoint.LockpointUtil;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.pages.actions.TinyUrlAware;
import com.atlassian.confluence.pages.actions.ViewPageAttachmentsAction;
import com.atlassian.confluence.security.CaptchaAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Define an Action which validates whether the file to be uploaded has been checked out before
 * hammering the uploaded content into the system.
 */
public class OverrideViewPageAttachmentsAction extends ViewPageAttachmentsAction
	implements PageAware, TinyUrlAware, CaptchaAware {

	/**
	 * The placeholder is not filled here; getRedirectTarget returns it unchanged.
	 */
	private final String DEFAULT_REDIRECT_TARGET = "/pages/viewpageattachments.action?pageId=${page.Id}";

	private AbstractPage page;
	private String redirectTarget;
	private String fileName;

	/** Our logger */
	private static final Logger logger = LoggerFactory.getLogger(OverrideViewPageAttachmentsAction.class);

	/** Utility class for managing attachment checkouts */
	private LockpointUtil lockpointUtil;

	/** Collection of messages to return */
	private List messages = new LinkedList();

	private Boolean forcedCheckin = false;

	private XsrfTokenGenerator xsrfTokenGenerator;

	/**
	 * Set the XSRF Token Generator (Used to generate tokens for URLs)
	 */
	public void setXsrfTokenGenerator(XsrfTokenGenerator xsrfTokenGenerator)
	{
		this.xsrfTokenGenerator = xsrfTokenGenerator;
	}

	/**
	 * Pass a utility class for managing checkouts to the Action
	 *
	 * @param lockpointUtil Utility class for managing checkouts of attachments
	 */
	public void setLockpointUtil( LockpointUtil lockpointUtil ) { this.lockpointUtil = lockpointUtil; }

	/**
	 * Called by the XWork framework to pass the name of the file that is being acted on.
	 */
	public void setFileName(String f) { fileName = f; }

	public String getFileName() { return fileName; }

	/**
	 * Set whether a WebDAV checkout should be checked in anyway.
	 *
	 * @param f true to force the check-in
	 */
	public void setForced( Boolean f ) { forcedCheckin = f; }

	public Boolean getForced() { return forcedCheckin; }

	public String shimViewPageMethod() { return super.execute(); }

	public String execute() {
		return super.execute();
	}

	/**
	 * Checks each upload slot from file_0 up to file_(max-1) against its checkout. Every refused
	 * file adds its own error, and Confluence's upload validation runs only when none was refused.
	 */
	protected void validateUpload() {
		MultiPartRequestWrapper multi_part_request = super.getMultiPartRequest();
		int max_attachments = super.getMaxAttachments();

		Boolean has_errors = false;

		for ( int i=0; i < max_attachments; ++i ) {
			String[] filenames = multi_part_request.getFileNames( "file_" + i );

			if ( filenames != null && filenames.length != 0 ) {
				// Only the first file name in each slot is checked.
				String filename = filenames[0];
				AttachmentCheckout checkout = new AttachmentCheckout( page, filename );

				String message = checkout.getCheckoutErrorMessage();
				if ( message != null ) {
					this.addActionError( message );
					has_errors = true;
				} 
			}
		}

		if ( has_errors ) { return; }

		super.validateUpload();
	}

 	/**
 	 * Keeps a local copy, so getPage and the checkout helpers here use the page the framework set.
 	 */
 	public void setPage(AbstractPage p) {
		super.setPage(p);
		page = p;
	}

	public AbstractPage getPage() {
		return page;
	}

	public boolean isViewPermissionRequired() { return true; }

	public boolean isLatestVersionRequired() { return true; }

	public boolean isPageRequired() { return true; }

	public boolean isCheckedOut( String filename ) {
		AttachmentCheckout checkout = new AttachmentCheckout( page, filename );
		return checkout.isCheckedOut();
	}

	public String checkedOutUsername( String filename ) {
		AttachmentCheckout checkout = new AttachmentCheckout( page, filename );
		return checkout.getCheckedOutUsername();
	}

	public String getRedirectTarget() {
		if (redirectTarget != null) {
			return redirectTarget;
		}

		return DEFAULT_REDIRECT_TARGET;
	}

	public void setOnSuccess(String formerly_redirectTarget) {
		URI uri;

		try {
			uri = new URI(formerly_redirectTarget);
		} catch (URISyntaxException e) {
			uri = null;
		}

		if ( uri == null ) {
			logger.debug( "URI failed to parse: " + formerly_redirectTarget );
			redirectTarget = null;
			return;
		}

		String path = uri.getPath();
		String query = uri.getQuery();
		String fragment = uri.getFragment();

		// Lock and unlock targets leave the redirect target unchanged
		if ( !path.startsWith("/lockpoint/lock.action") && !path.startsWith("/lockpoint/unlock.action") ) {
			URI away;
			try {
				// With a null scheme and authority the result is a relative reference.
				// toASCIIString percent-encodes any non-ASCII characters in it.
				away = new URI(null, null, path, query, fragment);
			} catch (URISyntaxException e) {
				logger.error("URI failed to parse: " + formerly_redirectTarget);
				redirectTarget = null;
				return;
			}

			redirectTarget =  away.toASCIIString();
		}
	}

	/**
	 * Check the file out.
	 *
	 * @return Confluence's success view if the file has been checked out, otherwise 'error'.
	 */
	public String doLock()
	{
		AttachmentCheckout checkout = new AttachmentCheckout( page, fileName );

		// Any existing checkout blocks a new one. The message tells the current user whether they
		// already hold it, and whether through WebDAV.
		if ( checkout.isCheckedOut() ) {
			String message_key = "com.obrono.plugins.lockpoint.filecheckedouttootheruser";

			if ( checkout.isCheckedOutByCurrentUser() ) {

				if ( checkout.isCheckedOutWebDav() ) {
					message_key = "com.obrono.plugins.lockpoint.filealreadylockedwithwebdav";
				} else {
					message_key = "com.obrono.plugins.lockpoint.filealreadylocked";
				}
			}
			
			addActionError( getText(message_key), new Object[]{fileName, checkout.getCheckedOutUsername()} );

			return "error";
		}

		// FIXME: File may not actually exist!

		checkout.setCheckedOut( true );

		return "success";
	}

	/**
	 * Check the file in if it is open.
	 *
	 * @return Confluence's success view if the selected file has been checked in, otherwise 'error'.
 	 */
	public String doUnlock()
        {
            AttachmentCheckout checkout = new AttachmentCheckout( page, fileName );

            // Check-in is allowed for the holder. When someone else holds the checkout, it is also
            // allowed for a user with checkout permission in the space. Anything else, including a
            // file that is not checked out, is refused.
            if ( checkout.isCheckedOutByCurrentUser() == false && (checkout.isCheckedOut() == false || lockpointUtil.hasCheckoutPermission(AuthenticatedUserThreadLocal.getUser(), getPage().getSpace()) == false) ) {
                addActionError( getText("com.obrono.plugins.lockpoint.filealreadycheckedin",
                                        new Object[]{fileName}) );
                return "error";
            }

            // Only the holder's own WebDAV checkout needs forcing. Without it the error carries a
            // check-in link instead, while a user with permission releasing another user's
            // checkout is not asked.
            if ( checkout.isCheckedOutByCurrentUser() && checkout.isCheckedOutWebDav() ) {
                if ( this.forcedCheckin != true ) {
                    String message_key = "com.obrono.plugins.lockpoint.filecheckedoutwebdav";
                    HttpServletRequest request = ServletActionContext.getRequest();
                    String checkin_url = LockpointUtil.buildLockUrl( true, request, checkout, page, xsrfTokenGenerator, true );
                    addActionError( getText( message_key, new Object[]{ fileName, checkout.getCheckedOutDate(), checkin_url } ) );
                    return "error";
                }
            }

            checkout.setCheckedOut( false );

            return "success";
	}

	/**
	 * A dummy that guarantees an error from the form.
	 * 
	 * @return an error.
	 */
	public String doNotLocked() {
		addActionError( getText("com.obrono.plugins.lockpoint.filenotcheckedout",
			new Object[]{fileName}) );
		return "error";
	}

	public String doNotifyMe()
	{
		logger.debug( "Got request to notify for " + page + ", file:" + fileName );

		AttachmentCheckout checkout = new AttachmentCheckout( page, fileName );

		Attachment attachment = checkout.getAttachment();

		// Every outcome returns "success"; a missing or unlocked file is reported only through the
		// action errors.
		if ( attachment == null ) {
			// Not currently a file by this name.
			addActionError("com.obrono.plugins.lockpoint.filedoesnotexist", new Object[]{fileName});
        
			return "success";
		}

		// Notifications are registered only while the file is checked out.
		if ( checkout.isCheckedOut() == false ) {
			addActionError("com.obrono.plugins.lockpoint.actions.ViewSpaceLocksAction.notcheckedout",
				new Object[]{fileName});
        
			return "success";
		}

		checkout.addNotification( AuthenticatedUserThreadLocal.getUsername() );

		addMessage( "com.obrono.plugins.lockpoint.notificationadded",
			new Object[]{fileName} );

		return "success";
	}

	public String doCancelNotify()
	{
		logger.debug( "Got request to remove notification for " + page + ", file:" + fileName );

		AttachmentCheckout checkout = new AttachmentCheckout( page, fileName );

		Attachment attachment = checkout.getAttachment();

		if ( attachment == null ) {
			// Not currently a file by this name.
			addActionError("com.obrono.plugins.lockpoint.filedoesnotexist", new Object[]{fileName});
        
			return "success";
		}

		// Cancelling needs an existing file but not a checkout.
		checkout.removeNotification( AuthenticatedUserThreadLocal.getUsername() );

		addMessage( "com.obrono.plugins.lockpoint.notificationcanceled",
			new Object[]{fileName} );

		return "success";
	}

	/**
	 * Messages are translated when added, so getMessages returns display text.
	 */
	private void addMessage(String msg, Object[] args)
	{
		messages.add(getText(msg, args));
	}

	public List getMessages() { return messages; }
}
