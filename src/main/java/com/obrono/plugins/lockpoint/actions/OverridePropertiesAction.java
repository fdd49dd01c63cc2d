package com.obrono.plugins.lockpoint.actions;

import com.obrono.plugins.lockpoint.AttachmentCheckout;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.MoveAttachmentAction;
import com.atlassian.confluence.pages.actions.beans.BootstrapAware;
import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.util.TextUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Define an Action which validates whether a file may be moved.
 * The file must be checked out before it may be moved
 * via the UI
 */
public class OverridePropertiesAction extends MoveAttachmentAction implements BootstrapAware
{
	private ContainerManager containerManager;
	private PageManager pageManager;
	private AttachmentManager attachmentManager;
	
	/** Our logger */
	private static final Logger logger = LoggerFactory.getLogger(OverridePropertiesAction.class);

	public void setContainerManager( ContainerManager c ) { containerManager = c; }

	public void setPageManager( PageManager p ) { pageManager = p; super.setPageManager(p); }

	public void setAttachmentManager( AttachmentManager a ) { attachmentManager = a; super.setAttachmentManager(a); }
	
	public void setFileName(String s) { super.setFileName(s); }
	
	public void setVersion(int v) { super.setVersion(v); }

	/**
	 * Returns the part before the colon of a "SPACE:Title" reference. A null or empty string, or
	 * one that does not split into exactly two parts, gives null: "DOC:Home" gives "DOC", "Home"
	 * gives null.
	 */
	private static String parseSpaceKey( String s )
	{
		String space_key = null;

		if ( TextUtils.stringSet(s) ) {
			String[] parts = s.split(":");

			if ( parts.length == 2 ) {
				space_key = parts[ 0 ];
			}
		}

		return space_key;
	}

	/**
	 * Returns the part after the colon, or the whole string when it does not split into exactly
	 * two parts. Null or empty input gives null: "DOC:Home" and "Home" both give "Home".
	 */
	private static String parseTitle( String s )
	{
		String title = null;
		
		if ( "".equals(s)==false && s != null ) {
			String[] parts = s.split(":");
			
			if ( parts.length == 2 ) {
				title = parts[ 1 ];
			} else {
				title = s;
			}
		}

		return title;
	}

	/**
	 * Takes the fifth slash-separated segment. "/2012/03/15/Post" splits into "", "2012", "03",
	 * "15", "Post", so the title is "Post". Fewer than five segments gives null.
	 */
	private static String parseBlogTitle( String title )
	{
		String ret = null;
		String[] parts = title.split("/");
					
		if ( parts.length > 4 ) {
			ret = parts[ 4 ];
		}
		
		return ret;
	}
	
	/**
	 * Reads year, month and day from segments 1 to 3 and turns the month into Calendar's
	 * zero-based form. "/2012/03/15/Post" gives 2012, 2, 15. A non-numeric segment gives null.
	 */
	private static Calendar parseBlogDate( String title )
	{
		String[] parts = title.split("/");

		int offset = 0;
		int year=0, month=0, day=0;
		
		try {
			year = Integer.parseInt(parts[ offset+1 ]);
			month = Integer.parseInt(parts[ offset+2 ]);
			day = Integer.parseInt(parts[ offset+3 ]);
			if ( month != 0 ) {
				month--;
			}
		} catch ( NumberFormatException e ) {
			return null;
		}

		Calendar cal = new GregorianCalendar( year,month,day );
		cal.set( year,month,day );
		return cal;
	}
	
	/**
	 * Override Confluence's <code>validate</code> method to pop the appropriate error.
	 */
	public void validate()
	{
		super.validate();
	}

	/**
	 * Override Confluence's <code>doDefault</code> method to validate whether a file
	 * has been checked out before doing anything else.
	 *
	 * @return Confluence's success view if the file has been checked out, otherwise 'error'
	 */
	public String doDefault()
	{
		Attachment att = super.getAttachment();

		if ( att != null ) {
			// Only the user holding the checkout may open the move form. A missing attachment
			// falls through to Confluence's own handling.
			AttachmentCheckout checkout = new AttachmentCheckout( super.getPage(), att.getFileName() );
		
			if ( !checkout.isCheckedOutByCurrentUser() ) {     
				addActionError(getText("com.obrono.plugins.lockpoint.filenotcheckedout", new Object[]{att.getFileName()}));
				return "error";
			}
		}
 
		return super.doDefault();
	}

	/**
	 * The pattern must match the whole title from a leading slash, so "DOC:/2012/03/15/Post" and
	 * "/2012/03/15/Post" both name a blog post.
	 */
	static final Pattern blogPostPattern = Pattern.compile( "/\\d{4}/\\d{2}/\\d{2}/.*" );

	private AbstractPage resolvePage( String pageString )
	{
		AbstractPage page;
  
		String spaceString = parseSpaceKey( pageString );
  
		// A reference without a space key stays in the space of the attachment's current page.
		if ( StringUtils.isBlank(spaceString) ) {
			spaceString = getPage().getSpaceKey();
		}
  
		String titleString = parseTitle(pageString);
  
		Matcher matcher = blogPostPattern.matcher( titleString );
  
		if ( matcher.matches() ) {
			page = pageManager.getBlogPost( spaceString, parseBlogTitle(titleString), parseBlogDate(titleString) );
		} else {
			page = pageManager.getPage( spaceString, titleString );
		}
  
		return page;
	}
	
	/**
	 * Override Confluence's <code>execute</code> method to insist on a check-out and then mark the attachment
	 * as having been moved.
	 *
	 * @return Confluence's success view if the file has been checked out, otherwise 'error'.
	 */
	public String execute()
	{
		// Get the attachment
		Attachment att = super.getAttachment();
		String filename = att.getFileName();
		
		// Make sure the page is loaded, and get its ID
		AbstractPage page = super.getPage();

		// Find out if the logged in user has checked out this attachment.
		AttachmentCheckout checkout = new AttachmentCheckout( page, filename );

		// The checkout is tested before super.execute(), so a refused move changes nothing.
		if ( !checkout.isCheckedOutByCurrentUser() ) {
			addActionError(getText("com.obrono.plugins.lockpoint.filenotcheckedout",
					new Object[]{filename}));
			return "error";
		}
		
		// The "old" page before the move
		AttachmentCheckout oldAttachmentCheckout = checkout;
		
		String ret = super.execute();
		
		// And now the "new" page after the move

		String newParentPage = super.getNewParentPage();

		if ( ret == "success" ) {
			// If the new page was left empty, we can just use the current page object
			if ( !StringUtils.isEmpty(newParentPage) ) {
				// The checkout is recorded against the page the attachment was moved to.
				page = resolvePage( newParentPage );
			}
			
			AttachmentCheckout newAttachmentCheckout = new AttachmentCheckout( page, super.getNewFileName() );

			logger.debug( "Marking move source " + oldAttachmentCheckout + " as checked in" );
			// Release the checkout under the old page and name, then set it under the new ones, so
			// the file stays checked out after the move.
			oldAttachmentCheckout.setCheckedOut( false );
			
			logger.debug( "Marking move target " + newAttachmentCheckout + " as checked out" );
			newAttachmentCheckout.setCheckedOut( true );
		}

		return ret;
	}
	
	public void bootstrap() { super.bootstrap(); }
}
