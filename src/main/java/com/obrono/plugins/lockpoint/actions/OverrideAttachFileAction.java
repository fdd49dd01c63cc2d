/*
 * Rejects an attachment upload at validation time when the checkout state of an uploaded file
 * forbids it. Confluence's own validation runs first. The extra check runs only when that
 * validation found no errors and the request is a multipart request with no parse errors. For each
 * uploaded resource, the target content is loaded from the contentId parameter and drafts are
 * skipped. An AttachmentCheckout for that content and file name then supplies the error message,
 * if there is one.
 */
package com.obrono.plugins.lockpoint.actions;

import com.obrono.plugins.lockpoint.AttachmentCheckout;
import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.AttachFileAction;
import com.atlassian.confluence.pages.actions.AttachmentUploadRequest;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extend Confluence's AttachFileAction to reject uploaded attachments whose
 * checkout state does not permit the upload.
 */
public class OverrideAttachFileAction extends AttachFileAction implements ServletRequestAware
{
	/** Our logger */
	private static final Logger log = LoggerFactory.getLogger(OverrideAttachFileAction.class);
        
        private HttpServletRequest request;
        private PageManager pageManager;
        private ContentEntityManager contentEntityManager;
        
        public void setPageManager( PageManager p ) { pageManager = p; }
        /**
         * Keeps its own reference and also hands the manager to the superclass, so the lookup
         * below and Confluence's own handling use the same manager.
         */
        public void setContentEntityManager( ContentEntityManager c ) { contentEntityManager = c; super.setContentEntityManager(c); }
        /**
         * The stored request is what validate inspects; the superclass receives it too for its own
         * processing.
         */
        public void setServletRequest( HttpServletRequest request ) { this.request = request; super.setServletRequest(request); }
        
	/**
	 * Override Confluence's <code>validate</code> method to pop the appropriate error.
	 */
	public void validate()
	{
            super.validate();
        
            // web work already detected errors processing multi part requests,
            // we don't have any more information here
            if ( getActionErrors().isEmpty() == false ) return;
            // Only a multipart request carries uploaded files, so any other request has nothing to
            // check.
            if ( !(request instanceof MultiPartRequestWrapper) ) return;
            MultiPartRequestWrapper multiWrapper = (MultiPartRequestWrapper)request;
            if ( multiWrapper.hasErrors() ) return;

            // validate each file being updated
            AttachmentUploadRequest attReq = new AttachmentUploadRequest( multiWrapper );
            List<AttachmentResource> resources = attReq.getResources();
            for ( AttachmentResource ar : resources ) {
                String name = ar.getFilename();
                // A missing or non-numeric contentId makes Long.parseLong throw
                // NumberFormatException.
                Long content_id = Long.parseLong( request.getParameter( "contentId" ) );

                ContentEntityObject cent = contentEntityManager.getById( content_id );

                // Uploads to a draft are not subject to checkout rules.
                if ( cent instanceof Draft ) continue;

                AttachmentCheckout checkout = new AttachmentCheckout( cent, name );
                String message = checkout.getCheckoutErrorMessage();
                if ( message != null ) {
                    addActionError( message );
                    // Stops at the first file that is refused, so at most one checkout error is
                    // reported.
                    return;
                }
            }
	}
}
