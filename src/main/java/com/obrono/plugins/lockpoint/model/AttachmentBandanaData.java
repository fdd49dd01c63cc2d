/*
 * Serializable record of one attachment's checkout state: who checked it out and when, whether
 * through WebDAV, whether a warning mail went out, the page ID, the file name and a set of
 * notifications. Plain getters and setters read and write every field, with no checks or links
 * between them.
 */
package com.obrono.plugins.lockpoint.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class AttachmentBandanaData implements Serializable {
	/**
	 * Kept fixed so stored instances keep deserializing; changing it makes previously serialized
	 * data fail to load with InvalidClassException.
	 */
	static final long serialVersionUID = 3969209496578190105L;

	/**
	 * New instances start at 2, while a deserialized object keeps the value that was stored with
	 * it.
	 */
	private int version = 2;

	private String checkedOutUsername = null;
	private long checkedOutDate = 0;
	private boolean checkedOutWebDav = false;
	private boolean sentWarningEmail = false;
	private long pageID = 0;
	private String fileName = null;
	private Set notifications = null;

	/**
	 * The set starts empty, but setNotifications replaces it with whatever is passed, null
	 * included.
	 */
	public AttachmentBandanaData() {
		notifications = new HashSet();
	}

	/** @return the version */
	public int getVersion() {
		return version;
	}

	/** @param version the version to set */
	public void setVersion(int version) {
		this.version = version;
	}

	public void setCheckedOutUsername(String userName) {
		this.checkedOutUsername = userName;
	}

	public String getCheckedOutUsername() {
		return this.checkedOutUsername;
	}

	public void setCheckedOutDate(long checkedOutDate) {
		this.checkedOutDate = checkedOutDate;
	}

	public long getCheckedOutDate() {
		return this.checkedOutDate;
	}

	public void setCheckedOutWebDav(boolean checkedOutWebDav) {
		this.checkedOutWebDav = checkedOutWebDav;
	}

	public boolean getCheckedOutWebDav() {
		return this.checkedOutWebDav;
	}

	public boolean getSentWarningEmail() {
		return sentWarningEmail;
	}

	public void setSentWarningEmail(boolean sentWarningEmail) {
		this.sentWarningEmail = sentWarningEmail;
	}

	public long getPageID() {
		return pageID;
	}

	public void setPageID(long pageID) {
		this.pageID = pageID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setNotifications(Set notifications) {
		this.notifications = notifications;
	}

	public Set getNotifications() {
		return this.notifications;
	}
}
