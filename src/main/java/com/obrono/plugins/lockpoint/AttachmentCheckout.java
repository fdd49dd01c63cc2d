/*
 * Tracks the check-out lock on one named attachment of a page or blog post, storing it as an
 * AttachmentBandanaData record in the space's Bandana storage under a key hashed from the page ID
 * and file name. The constructor resolves the attachment, space and key once; every status query
 * re-reads the stored record, so an instance sees changes made elsewhere. applyCheckedOut writes a
 * fresh record on check-out and, on check-in, mails each user in the record's notification set
 * before clearing it. findCheckedOutInSpace rebuilds instances either from stored keys or by
 * scanning every page's attachments, depending on the build number.
 */
package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.mail.MailQueueItemFromContent;
import com.obrono.plugins.lockpoint.model.AttachmentBandanaData;
import com.obrono.plugins.lockpoint.model.EmailReminderBandanaData;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentCheckout implements Comparable {
	private AttachmentManager attachmentManager;
	/** The bandanaKey for a given page is generated SHA1 of pageId:filename */
	private static String bandanaKeyPrefix = "com.obrono.plugins.lockpoint.checkout-data";
	private ContentEntityObject content;
	private String fileName;
	private Attachment attachment;
	private Space space;
	private ObronoBandanaManager bandanaManager;
	private ObronoGlobalSettingsManager globalSettingsManager;
	private String bandanaKey;
	/**
	 * User whose check-outs this instance writes and compares against; the two-argument
	 * constructor uses the thread's authenticated user.
	 */
	private String userName;
	private static final Logger log = LoggerFactory.getLogger(AttachmentCheckout.class);
	
	public AttachmentCheckout(ContentEntityObject pc, String in_fileName, String in_user) {
		content = pc;
		fileName = in_fileName;
    	ObronoPluginContainerManager obronoContainer = ObronoPluginContainerManager.getInstance();
		attachmentManager = (AttachmentManager)ContainerManager.getComponent("attachmentManager"); 
		globalSettingsManager = (ObronoGlobalSettingsManager)obronoContainer.getComponent("obronoGlobalSettingsManager", ObronoGlobalSettingsManager.class);
		bandanaManager = (ObronoBandanaManager)obronoContainer.getComponent("obronoBandanaManager", ObronoBandanaManager.class);
		attachment = attachmentManager.getAttachment(pc, fileName);
		userName = in_user;
		// The content must be an AbstractPage; any other content type fails this cast with
		// ClassCastException.
		space = ((AbstractPage)pc).getSpace();
		// buildBandanaKey returns null if hashing fails, and that null key is then used for every
		// store access.
		bandanaKey = buildBandanaKey(pc.getId(), in_fileName);
	}
	
	public AttachmentCheckout(ContentEntityObject pc, String in_fileName) {
		this(pc, in_fileName, AuthenticatedUserThreadLocal.getUsername());
	}
	/**
	 * Used internally to build a key for storing Bandana values. The key is based on the current
	 * page's ID and the given attachment's file name.
	 */
	private static String buildBandanaKey(long in_pageId, String in_fileName) {
		String outKey;
		try {
			// Lower-casing makes the key ignore file-name case: page 42 with "Plan.DOC" or
			// "plan.doc" both hash the text "42:plan.doc".
			String inKey = String.valueOf(in_pageId) + ":" + in_fileName.toLowerCase();
			MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
			// The 20-byte SHA-1 digest becomes 40 lowercase hex characters, so the full key is the
			// prefix, a colon and those 40 characters.
			outKey = new String(Hex.encodeHex(messageDigest.digest(inKey.getBytes("UTF-8"))));
		} catch(Exception e) {
			log.error("Caught exception: " + e);
			return null;
		}
		return bandanaKeyPrefix + ":" + outKey;
	}
	public final Attachment getAttachment() {
		return attachment;
	}
	public final long getPageId() {
		return content.getId();
	}
	public final String getFileName() {
		return fileName;
	}
	public String toString() {
		return "AA[" + content.getId() + ", " + fileName + "]"; 
	}
	/**
	 * Checked out means a stored record exists and names a user; the realm flag plays no part.
	 */
	public final boolean isCheckedOut() {
		if(getCheckedOutUsername() != null)
			return true;
		return false;
	}
	/**
	 * Note that this is only the WebDAV flag -- which way the attachment "thinks" it is checked
	 * out by. If an attachment is not checked out via WebDAV, it could still be checked out via
	 * Confluence, although in this case, getCheckedOutUsername will be non-null.
	 */
	public final boolean isCheckedOutWebDav() {
		final AttachmentBandanaData bandanaData;
		if((bandanaData = getBandanaData()) == null)
			return false;
		if(bandanaData.getCheckedOutWebDav())
			return true;
		return false;
	}
	public final String getCheckedOutUsername() {
		final AttachmentBandanaData bandanaData;
		if((bandanaData = getBandanaData()) == null)
			return null;
		return bandanaData.getCheckedOutUsername();
	}
	public final Boolean isCheckedOutByCurrentUser() {
		final String checkedOutUsername = getCheckedOutUsername();
		// A null or empty user name never owns a lock, even when the stored holder name is empty
		// too.
		if(userName == null || StringUtils.isEmpty(userName))
			return false;
		return (checkedOutUsername != null && userName != null && userName.equals(checkedOutUsername));
	}
	/**
	 * If there is a pending checkout error, return the checkout error message. May return null if
	 * there is no checkout error.
	 */
	public final String getCheckoutErrorMessage() {
		final String message;
		// Only existing attachments are subject to locking, so a first upload of a new name always
		// passes.
		Attachment existingAttachment = content.getAttachmentNamed(fileName);
		if(existingAttachment == null) {
			return null; // nothing being replaced, nothing being checked out
		}
		// An unlocked file yields an error only when the global setting forbids uploads without a
		// lock. A file locked by someone else always yields the message naming the holder, and the
		// holder gets null.
		if(isCheckedOut() == false) {
			if(globalSettingsManager.getPermitUploadWithoutLock())
				return null;
			message = ConfluenceActionSupport.getTextStatic("com.obrono.plugins.lockpoint.filemustbecheckedout", new Object[] {fileName});
			
		} else if(isCheckedOutByCurrentUser() == false) {
			message = ConfluenceActionSupport.getTextStatic("com.obrono.plugins.lockpoint.filecheckedouttootheruser", new Object[] {fileName, getCheckedOutUsername()});
		} else {
			message = null;
		}
		return message;
	}
	/**
	 * Returns true if this attachment is locked by somebody other than the current user.
	 */
	final public Boolean isLockedByOther() {
		// Unlike isLockedByOtherAttached, this ignores whether the attachment still exists on the
		// page.
		return (isCheckedOut() && isCheckedOutByCurrentUser() == false);
	}
	/**
	 * Returns true if this attachment is locked by somebody other than the current user AND there
	 * was an existing attachment named fileName. That is, they are about to upload a new version
	 * of an existing attachment. This returns false in the case where somebody attempts to upload
	 * for the first time.
	 */
	final public Boolean isLockedByOtherAttached() {
		Attachment existingAttachment = content.getAttachmentNamed(fileName);
		if(existingAttachment == null) {
			return false; // nothing being replaced, so it doesn't matter
		}
		return (isCheckedOut() && isCheckedOutByCurrentUser() == false);
	}
	public final void setCheckedOut(boolean checkOutStatus) {
		setCheckedOutInRealm(checkOutStatus, IntAttachmentRealm.CONFLUENCE);
	}
	public final void setCheckedOutInRealm(boolean checkOutStatus, IntAttachmentRealm realm) {
		applyCheckedOut(checkOutStatus, realm, null);
	}
	public final void applyCheckedOut(boolean checkOutStatus, IntAttachmentRealm realm, LockpointUtil lockpointUtil) {
		final Calendar tdCheckoutDate;
		final AttachmentBandanaData bandanaData;
		// LockPermit.check must pass before any record is written; if it throws LE, the failure is
		// only logged and the stored state is left as it was, so callers get no sign that the
		// check-out did not happen.
		if(checkOutStatus) {
			LockPermit permit = LockPermit.getInstance();
			try {
				permit.check();
			} catch(LE le) {
				log.error("Could not lock file: " + le.toString());
				return;
			}
			tdCheckoutDate = Calendar.getInstance();
			// A new record replaces any stored one, so the earlier holder, date, notifications and
			// warning flag are not copied over.
			bandanaData = new AttachmentBandanaData();
			bandanaData.setPageID(content.getId());
			bandanaData.setFileName(fileName);
			bandanaData.setCheckedOutUsername(userName);
			// Stored as epoch milliseconds; getCheckedOutDate turns it back into a Date.
			bandanaData.setCheckedOutDate(tdCheckoutDate.getTimeInMillis());
			bandanaData.setCheckedOutWebDav(realm == IntAttachmentRealm.WEBDAV);
			saveBandanaData(bandanaData);
		} else {
			// Notifications are read and sent before the record is cleared, because clearing drops
			// the notification set.
			bandanaData = getBandanaData();
			if(bandanaData != null) {
				// time to notify?
				sendUnlockNotifications(lockpointUtil, bandanaData.getNotifications());
			}
			clearBandanaData();	
		}
	}
	private void sendUnlockNotifications(LockpointUtil lockpointUtil, Set notifications) {
		String notification;
		if(notifications == null)
			return;
		// Calls coming through setCheckedOut pass null, so the shared LockpointUtil instance is
		// used.
		if(lockpointUtil == null)
			lockpointUtil = LockpointUtil.getInstance();
		// Subject and body come from the space's notify template and are the same for every
		// recipient; fillAttachmentDetails then adds this attachment's details to each mail item.
		EmailReminderBandanaData erbd = lockpointUtil.getEmailReminderData(((AbstractPage)content).getSpace());
		User user = null;
		Iterator it = notifications.iterator();
		while(it.hasNext()) {
			notification = (String)it.next();
			log.debug("Sending unlock notification to " + notification + " for attachment " + this);
			// Each entry is a user name; entries with no matching user or with an empty email
			// address are logged and skipped without stopping the loop.
			user = MailHelper.findUser(notification); 
			if(user == null) {
				log.warn("Could not find notification user " + notification + " for locked attachment " + this);
				continue;
			} else {
				String userEmail = user.getEmail();
				if(userEmail == null || userEmail.length() == 0) {
					log.warn("Could not send Obrono Lockpoint notification to user " + notification + " because " +
			                 "the user's email address was empty.");
					continue;
				}
				String bodyText = erbd.notifyTemplate.getBodyText();
				String header = erbd.notifyTemplate.getSubject();
				MailQueueItemFromContent mailItem = new MailQueueItemFromContent(user, bodyText, header);

				MailHelper.fillAttachmentDetails(mailItem, this);
				MailHelper.enqueue(mailItem);
			}
		}
	}
	private AttachmentBandanaData getBandanaData() {
		return ((AttachmentBandanaData)bandanaManager.get(space, bandanaKey, AttachmentBandanaData.class));
	}
	private void saveBandanaData(AttachmentBandanaData pm) {
		bandanaManager.set(space, bandanaKey, AttachmentBandanaData.class, pm);
	}
	private void clearBandanaData() {
		// From build 1911 the key is removed outright; on older builds an empty record is written
		// in its place, so getBandanaData then returns a record with default fields rather than
		// null.
		if(StartupAndShutdown.getBuildNumber() >= 1911) {
			bandanaManager.remove(space, bandanaKey);
		} else {
			saveBandanaData(new AttachmentBandanaData());
		}
	}
	private static AttachmentCheckout loadAttachment(ObronoBandanaManager in_bandanaManager,
			Space in_space, PageManager in_pageManager, String in_bandanaKey) {
		// getKeys returns every key in the space, so keys of other records are screened out by
		// prefix.
		if(in_bandanaKey.startsWith(bandanaKeyPrefix) == false)
			return null; // shouldn't have gotten it in the first place
		AttachmentBandanaData bandanaData;
		AttachmentCheckout checkOut;
		try {
			bandanaData = (AttachmentBandanaData)in_bandanaManager.get(in_space, in_bandanaKey, AttachmentBandanaData.class);
		} catch(Exception e) {
			log.warn("Could not extract Bandana data for key " + in_bandanaKey + " of space " + in_space + ": " + e.getMessage());
			return null;
		}
		// Records lacking a page ID or file name are not treated as check-outs.
		if(bandanaData == null ||
		   bandanaData.getPageID() == 0 ||
		   bandanaData.getFileName() == null ||
		   bandanaData.getFileName().length() == 0) {
			return null;
		}
		// A record whose page was deleted is skipped too.
		AbstractPage page = in_pageManager.getAbstractPage(bandanaData.getPageID());
		if(page == null)
			return null;
		try {
			// Uses the two-argument constructor, so ownership checks on the result compare against
			// the thread's current user, not the stored holder.
			checkOut = new AttachmentCheckout(page, bandanaData.getFileName());
		} catch(IllegalArgumentException e) {
			log.warn("Could not retrieve attachment data for file " + bandanaData.getFileName() +
					" on page " + bandanaData.getPageID() + " of space " +
					in_space.getKey() + ": " + e.getMessage());
			checkOut = null;
		}
		return checkOut;
	}
	/**
	 * Returns a list of all checked out attachments in the given space
	 */
	public static List findCheckedOutInSpace(Space in_space) {
		List attachmentList = new LinkedList();
		AttachmentCheckout attachment;
		
		final ObronoBandanaManager bandanaManager;
		final PageManager pageManager = (PageManager)ContainerManager.getComponent("pageManager");
		
		// Both paths build the same kind of list. The newer one walks the stored keys; the older
		// one visits every attachment on every blog post and page in the space and reads the store
		// once per attachment.
		if(StartupAndShutdown.getBuildNumber() >= 1911) {
			ObronoPluginContainerManager obronoContainer = ObronoPluginContainerManager.getInstance();
			bandanaManager = (ObronoBandanaManager)obronoContainer.getComponent("obronoBandanaManager", ObronoBandanaManager.class);
			final Iterable keys = bandanaManager.getKeys(in_space);

			for(Iterator it = keys.iterator() ; it.hasNext() ; ) {
				attachment = loadAttachment(bandanaManager, in_space, pageManager, (String)it.next());
				// A lock record whose attachment no longer exists gives a null attachment and is
				// left out.
				if(attachment != null &&
				   attachment.isCheckedOut() &&
				   attachment.getAttachment() != null) {
					attachmentList.add(attachment);
				}
			}
		} else {
			AttachmentManager attachmentManager = (AttachmentManager)ContainerManager.getComponent("attachmentManager");

			// Iterate through all of the current blogs and pages in this space
			final List pages = pageManager.getBlogPosts(in_space, true);
			pages.addAll(pageManager.getPages(in_space, true));
			for(Iterator it = pages.iterator() ; it.hasNext() ; ) {
				final AbstractPage page;
				page = (AbstractPage)it.next();
				// Examine each of its attachments
				final List attachments;
				// Only the latest version of each attachment is checked; the key depends only on
				// page and file name, so all versions share one lock.
				attachments = attachmentManager.getLatestVersionsOfAttachments(page);
				for(Iterator it2 = attachments.iterator() ; it2.hasNext() ; ) {
					final Attachment att;
					att = (Attachment)it2.next();
					attachment = new AttachmentCheckout(page, att.getFileName());
					if (attachment.isCheckedOut()) {
						attachmentList.add(attachment);
					}
				}
			}
		}
		// Order follows key or page iteration; callers can sort with compareTo to order by file
		// name.
		return attachmentList;
	}
	private int compareFileName(AttachmentCheckout inAttachmentCheckout) {
		return getFileName().compareTo(inAttachmentCheckout.getFileName());
	}
	public final Date getCheckedOutDate() {
		final Date retVal;
		final AttachmentBandanaData bandanaData;
		if((bandanaData = getBandanaData()) == null)
			return null;
		retVal = new Date(bandanaData.getCheckedOutDate());
		return retVal;
	}
	public final Boolean hasSentWarningEmail() {
		final AttachmentBandanaData bandanaData;
		if((bandanaData = getBandanaData()) == null)
			return Boolean.FALSE;
		return bandanaData.getSentWarningEmail();
	}
	/**
	 * Call only while a record exists; getBandanaData is not checked for null before the flag is
	 * set.
	 */
	public final void setSentWarningEmail(Boolean flag) {
		AttachmentBandanaData bandanaData;
		bandanaData = getBandanaData();
		bandanaData.setSentWarningEmail(flag);
		saveBandanaData(bandanaData);
	}
	/**
	 * Each change is a read-modify-write of the whole record. With no record, or no notification
	 * set, nothing is stored and a warning is logged.
	 */
	public final void addNotification(String notification) {
		final AttachmentBandanaData bandanaData;
		if((bandanaData = getBandanaData()) != null &&
		   bandanaData.getNotifications() != null) {
			bandanaData.getNotifications().add(notification);
			saveBandanaData(bandanaData);
		} else {
			log.warn("Could not add notification to empty attachment: " + this + ", " + bandanaData);
		}
	}
	/**
	 * Returns false, with a warning, when there is no record or no notification set.
	 */
	public final Boolean hasNotification(String notification) {
		final AttachmentBandanaData bandanaData;
		if((bandanaData = getBandanaData()) != null &&
		   bandanaData.getNotifications() != null) {
			return bandanaData.getNotifications().contains(notification);
		} else {
			log.warn("Could not add notification to empty attachment: " + this + ", " + bandanaData);
		}
		return false;
	}
	public final void removeNotification(String notification) {
		final AttachmentBandanaData bandanaData;
		if((bandanaData = getBandanaData()) != null &&
		   bandanaData.getNotifications() != null) {
			bandanaData.getNotifications().remove(notification);
			saveBandanaData(bandanaData);
		} else {
			log.warn("Could not remove notification from empty attachment: " + this + ", " + bandanaData);
		}
	}
	/**
	 * Compares file names only and case-sensitively, so attachments with the same name on
	 * different pages compare as equal; the argument must be an AttachmentCheckout.
	 */
	public int compareTo(Object x) {
		return compareFileName((AttachmentCheckout) x);
	}
}
