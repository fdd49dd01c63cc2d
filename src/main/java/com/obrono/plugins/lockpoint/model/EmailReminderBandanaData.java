/*
 * Serializable set of three mail templates, for warnings, forced checkins and notifications, each
 * holding its own hour counts, subject and body. New instances take their defaults from i18n texts
 * looked up through LockpointUtil. Field initializers run only when the class is constructed, so a
 * deserialized instance keeps its saved templates and does not repeat the i18n lookups.
 */
package com.obrono.plugins.lockpoint.model;

import com.obrono.plugins.lockpoint.LockpointUtil;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class used to wrap the reminder settings for the lock scheme
 *
 */
public class EmailReminderBandanaData implements Serializable {
	static final long serialVersionUID = -8765850847071048799L;
	
	private static final transient Logger log = LoggerFactory.getLogger(EmailReminderBandanaData.class);

	public static final transient String EMAIL_REMINDER_BANDANA_KEY = "com.obrono.plugins.lockpoint.EmailReminderScheme";

	// these are the actual templates
	// their default values are read from the i18n keys
	public EmailTemplateBandanaData warningTemplate = new EmailTemplateBandanaData(
		true,
		Long.parseLong(LockpointUtil.getI18nText("com.obrono.plugins.lockpoint.defaultWarningTemplateNormalHours")),
		Long.parseLong(LockpointUtil.getI18nText("com.obrono.plugins.lockpoint.defaultWarningTemplateWebDavHours")),
		LockpointUtil.getI18nText("com.obrono.plugins.lockpoint.defaultWarningTemplateSubject"),
		LockpointUtil.getI18nText("com.obrono.plugins.lockpoint.defaultWarningTemplateBody")
	);
	
	/**
	 * As with the warning template, both hour texts go through Long.parseLong, so constructing
	 * this class throws NumberFormatException if either i18n text is not a plain decimal number.
	 */
	public EmailTemplateBandanaData forcedCheckinTemplate = new EmailTemplateBandanaData(
		true,
		Long.parseLong(LockpointUtil.getI18nText("com.obrono.plugins.lockpoint.defaultForcedCheckinTemplateNormalHours")),
		Long.parseLong(LockpointUtil.getI18nText("com.obrono.plugins.lockpoint.defaultForcedCheckinTemplateWebDavHours")),
		LockpointUtil.getI18nText("com.obrono.plugins.lockpoint.defaultForcedCheckinTemplateSubject"),
		LockpointUtil.getI18nText("com.obrono.plugins.lockpoint.defaultForcedCheckinTemplateBody")
	);
	
	/**
	 * Both hour counts are fixed at 0 here rather than read from i18n texts.
	 */
	public EmailTemplateBandanaData notifyTemplate = new EmailTemplateBandanaData(
		true,
		0,
		0,
		LockpointUtil.getI18nText("com.obrono.plugins.lockpoint.notificationemailsubject"),
		LockpointUtil.getI18nText("com.obrono.plugins.lockpoint.notificationemailbody")
	);
	
	/**
	 * Returns the field object itself, so edits to the returned template change this instance; the
	 * same holds for the other two getters.
	 */
	public EmailTemplateBandanaData getWarningTemplate() {
		return warningTemplate;
	}
	
	public EmailTemplateBandanaData getForcedCheckinTemplate() {
		return forcedCheckinTemplate;
	}
	
	public EmailTemplateBandanaData getNotifyTemplate() {
		return notifyTemplate;
	}
}
