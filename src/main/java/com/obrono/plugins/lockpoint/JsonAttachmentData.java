/*
 * Flat snapshot of one attachment's lock state for JSON output, built from an AttachmentCheckout
 * and exposed through public fields with matching getters and setters. The constructor copies the
 * file name, holder and flags and formats the check-out date. It leaves the URL, owner-display and
 * error fields empty and success true for callers to overwrite.
 */
package com.obrono.plugins.lockpoint;

import com.atlassian.confluence.util.GeneralUtil;

import java.util.Date;

/**
 * Wrapper for the attachment data sent back as JSON.
 */
public class JsonAttachmentData {
    public Long id;
	public String filename;
	/** ITS ALREADY HTML-ENCODED (OUCH)! */
	public String filenameHtml;
	/**
	 * Sent as numbers, 1 for true and 0 for false, rather than as booleans.
	 */
	public Number isCheckedOutToAnyone;
	public Number isCheckedOutToCurrentUser;
	/** CHECKED-OUT USER. NEVER HTML-ENCODED!!! */
	public String checkedOutUserName;
	public String url;
	public String checkinUrl;
	public String checkoutUrl;
	public String safeEditUrl;
	public String checkedOutDate;
	public String ownerDisplayStringHtml;
	public Boolean success;
	public String errorMessage;
	/**
	 * The attachment must still exist, since its ID is read without a null check.
	 */
	public JsonAttachmentData(AttachmentCheckout attachment, String url) {
		LockpointDateFormatter df = new LockpointDateFormatter();
		Date checkedOutDate = attachment.getCheckedOutDate();
		int isCheckedOut = (attachment.isCheckedOut() ? 1 : 0);
		setId(attachment.getAttachment().getId());
		setFilename(attachment.getFileName());
		setCheckedOutUserName(attachment.getCheckedOutUsername());
		setCheckedOutToAnyone(isCheckedOut);
		setCheckedOutToCurrentUser(attachment.isCheckedOutByCurrentUser() ? 1 : 0);
		// Formatted only when the record has a date and the file is checked out; otherwise an
		// empty string is sent.
		setCheckedOutDate((checkedOutDate != null && isCheckedOut == 1) ? df.formatDateTime(checkedOutDate) : "");
		setUrl(url);
		// Blank strings rather than nulls; callers fill in the ones they need.
		setCheckinUrl("");
		setCheckoutUrl("");
		setSafeEditUrl("");
		setOwnerDisplayStringHtml("");
		setSuccess(true);
		setErrorMessage("");
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getFilename() {
		return filename;
	}
	/**
	 * Setting the name also refreshes filenameHtml; a null name leaves filenameHtml at its earlier
	 * value, so the two fields can then disagree.
	 */
	public void setFilename(String filename) {
		this.filename = filename;
		// Keep an HTML-encoded copy of the file name
		if(filename != null)
			filenameHtml = GeneralUtil.htmlEncode(filename);
	}
	public String getFilenameHtml() {
		return filenameHtml;
	}
	public void setCheckedOutDate(String checkedOutDate) {
		this.checkedOutDate = checkedOutDate;
	}
	public String getCheckedOutDate() {
		return checkedOutDate;
	}
	public Number getCheckedOutToAnyone() {
		return isCheckedOutToAnyone;
	}
	public void setCheckedOutToAnyone(Number isCheckedOutToAnyone) {
		this.isCheckedOutToAnyone = isCheckedOutToAnyone;
	}
	public Number getCheckedOutToCurrentUser() {
		return isCheckedOutToCurrentUser;
	}
	public void setCheckedOutToCurrentUser(Number isCheckedOutToCurrentUser) {
		this.isCheckedOutToCurrentUser = isCheckedOutToCurrentUser;
	}
	public String getCheckedOutUserName() {
		return checkedOutUserName;
	}
	public void setCheckedOutUserName(String checkedOutUserName) {
		this.checkedOutUserName = checkedOutUserName;
	}
	public String getCheckinUrl() {
		return checkinUrl;
	}
	public void setCheckinUrl(String checkinUrl) {
		this.checkinUrl = checkinUrl;
	}
	public String getCheckoutUrl() {
		return checkoutUrl;
	}
	public void setCheckoutUrl(String checkoutUrl) {
		this.checkoutUrl = checkoutUrl;
	}
	public String getSafeEditUrl() {
		return safeEditUrl;
	}
	public void setSafeEditUrl(String safeEditUrl) {
		this.safeEditUrl = safeEditUrl;
	}
	public void setOwnerDisplayStringHtml(String ownerDisplayStringHtml) {
		this.ownerDisplayStringHtml = ownerDisplayStringHtml;
	}
	public String getOwnerDisplayStringHtml() {
		return ownerDisplayStringHtml;
	}
	public void setSuccess(Boolean success) {
		this.success = success;
	}
	public Boolean getSuccess() {
		return success;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
}
