/*
 * Serializable settings for one mail template: whether to use the system default, two hour counts
 * (normal and WebDAV), and subject and body text. The fields are public, so callers can set them
 * directly as well as through the setters.
 */
package com.obrono.plugins.lockpoint.model;

import java.io.Serializable;

/**
 * A class used to wrap the reminder settings for the lock scheme templates
 *
 */
public class EmailTemplateBandanaData implements Serializable {
	static final long serialVersionUID = 2619573739588351108L;
		
	public boolean useSystemDefault;
	public long normalHours;
	public long webdavHours;
	public String subject;
	public String bodyText;
	
	public boolean getUseSystemDefault() {
		return useSystemDefault;
	}
		
	public String getSubject() {
		return subject;
	}
	
	public String getBodyText() {
		return bodyText;
	}
		
	public long getNormalHours() {
		return normalHours;
	}
	
	public long getWebdavHours() {
		return webdavHours;
	}
	
	public void setUseSystemDefault(boolean useSystemDefault) {
		this.useSystemDefault = useSystemDefault;
	}
		
	public void setNormalHours(long normalHours) {
		this.normalHours = normalHours;
	}
	
	public void setWebdavHours(long webdavHours) {
		this.webdavHours = webdavHours;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}
	
	/**
	 * Takes every field at once; EmailReminderBandanaData builds its defaults this way, always
	 * with useSystemDefault set to true.
	 */
	public EmailTemplateBandanaData(boolean useSystemDefault, long normalHours, long webdavHours, String subject, String bodyText) {
		this.useSystemDefault = useSystemDefault;
		this.normalHours = normalHours;
		this.webdavHours = webdavHours;
		this.subject = subject;
		this.bodyText = bodyText;
	}
	
	/**
	 * Defaults to not using the system default, zero hours and empty subject and body, unlike the
	 * templates EmailReminderBandanaData builds.
	 */
	public EmailTemplateBandanaData() {
		this.useSystemDefault = false;
		this.normalHours = 0;
		this.webdavHours = 0;
		this.subject = "";
		this.bodyText = "";
	}
	
}
