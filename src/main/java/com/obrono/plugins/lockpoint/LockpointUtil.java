package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.model.CheckoutPermissionsBandanaData;
import com.obrono.plugins.lockpoint.model.EmailReminderBandanaData;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.languages.LocaleParser;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.atlassian.xwork.XsrfTokenGenerator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Various useful utility functions
 */
public class LockpointUtil {
	private static final Logger logger=LoggerFactory.getLogger(LockpointUtil.class);

	private ObronoBandanaManager bandanaManager;
	private PermissionManager permissionManager;
	private UserAccessor userAccessor;


	public void setPermissionManager (PermissionManager permissionManager) {
		this.permissionManager=permissionManager;
	}

	public void setUserAccessor (UserAccessor userAccessor) {
		this.userAccessor=userAccessor;
	}

	public void setObronoBandanaManager (ObronoBandanaManager bandanaManager) {
		this.bandanaManager=bandanaManager;
	}

	/**
	 * Users need the checkout permission to be able to checkout and checkin files.
	 * @param user the user to test
	 * @param space the space to check in
	 * @return true, if the user has the checkout permission in the given space
	 */
	final public Boolean hasCheckoutPermission (User user, Space space) {
		// Checks run from broadest to narrowest: global administrators and super users first, then
		// space administrators, then the per-space grant lists.
		if (permissionManager.isConfluenceAdministrator(user) ||
			userAccessor.isSuperUser(user)) {
			return true;
		}

		// Administrators are always allowed checkin / checkout
		if (permissionManager.hasPermission(user, Permission.ADMINISTER, (Object) space)) {
			return true;
		}

		// Grant lists are stored per space under this key. With none stored, only the
		// administrators above pass.
		CheckoutPermissionsBandanaData permData = (CheckoutPermissionsBandanaData) bandanaManager.get(space, "com.obrono.plugins.lockpoint.spacepermissions", CheckoutPermissionsBandanaData.class);
		if (permData == null) {
			// Only administrators are allowed to checkin / checkout.
			return false;
		}

		// Has the user been granted checkout permission?
		for (String userName : (Collection<String>) permData.getUsers()) {
			// Matched by exact, case-sensitive user name.
			if (user.getName().equals(userName)) {
				return true;
			}
		}

		// Has the user been granted permission via a group?
		List groups = userAccessor.getGroupsAsList(user);
		for (String groupName : (Collection<String>) permData.getGroups()) {
			// Each granted name is resolved to a group object and looked up in the user's groups,
			// so the match relies on the group's equals.
			if (groups.contains(userAccessor.getGroup(groupName))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return the system default locale
	 */
	private static Locale getDefaultLocale()
	{
		// Falls back to the built-in default locale when the settings component or the configured
		// default locale is absent.
		SettingsManager settingsManager=(SettingsManager) ContainerManager.getComponent("settingsManager");
		if (settingsManager == null) {
			return LocaleManager.DEFAULT_LOCALE;
		}
		String defaultLocale=settingsManager.getGlobalSettings().getGlobalDefaultLocale();
		if (defaultLocale == null) {
			return LocaleManager.DEFAULT_LOCALE;
		}
		return LocaleParser.toLocale(defaultLocale);
	}

	private static I18NBeanFactory getI18NBeanFactory() {
		return (I18NBeanFactory)ContainerManager.getComponent("i18NBeanFactory");
	}

	private static I18NBean getI18NBean()
	{
		I18NBeanFactory factory=getI18NBeanFactory();
		return factory.getI18NBean(getDefaultLocale());
	}


	/**
	 * Any runtime failure, such as an absent bean factory, is logged and replaced by a visible
	 * placeholder string, so callers never get an exception from here.
	 */
	private static String getI18nText (String key, Object args[])
	{
		try {
			return getI18NBean().getText(key, args);
			} catch ( final RuntimeException e )
		{
			logger.error("Could not retrieve I18n string: "+key+": "+e);
			return "Invalid i18n string: "+key;
		}
	}

	public static String getI18nText (String key)
	{
		Object args[]=new Object[0];
		return getI18nText(key, args);
	}

	/**
	 * Builds the URL of the lock or unlock action for an attachment,
	 * including an XSRF token.
	 *
	 * @param unlock true for the unlock action, false for the lock action
	 * @param request the current request
	 * @param checkout the attachment to lock or unlock
	 * @param page the page to return to on success
	 * @param xsrfTokenGenerator generator of the XSRF token
	 * @param forced true to add the forced flag
	 * @return the action URL, or null if encoding failed
	 */
	public static String buildLockUrl(Boolean unlock, HttpServletRequest request,
			AttachmentCheckout checkout, AbstractPage page,
			XsrfTokenGenerator xsrfTokenGenerator, Boolean forced) {
		try {
			String contextPath=request.getContextPath();
			// Example: context path /wiki, unlock false, file "a b.doc" on page 42 gives
			// /wiki/lockpoint/lock.action?fileName=a+b.doc&pageId=42&onSuccess=... plus the token
			// pair.
			String moduleName = unlock ? "/lockpoint/unlock.action" : "/lockpoint/lock.action";
			// File name and return path are URL-encoded; the page id is numeric, and the token
			// name and value are appended as returned.
			String lockUrl = contextPath + moduleName
					+ "?fileName=" + URLEncoder.encode(checkout.getFileName(), "UTF-8")
					+ "&pageId=" + checkout.getPageId()
					+ "&onSuccess=" + URLEncoder.encode(page.getUrlPath(), "UTF-8")
					+ "&" + xsrfTokenGenerator.getXsrfTokenName() + "=" + xsrfTokenGenerator.generateToken(request);
			if (forced) {
				lockUrl = lockUrl + "&forced=true";
			}
			return lockUrl;
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a standard charset in every Java runtime, so this branch is not reached in
			// practice.
			return null;
		}
	}

	public final EmailReminderBandanaData getEmailReminderData (Space space)
	{
		EmailReminderBandanaData rc;
		// Never returns null: a fresh default object stands in for missing stored data, and system
		// defaults are applied in both cases.
		rc=(EmailReminderBandanaData) bandanaManager.get (
					space,
					"com.obrono.plugins.lockpoint.EmailReminderScheme",
					EmailReminderBandanaData.class
			);
		if (rc == null) {
			rc=new EmailReminderBandanaData();
		}
		applySystemDefaults(rc);
		return rc;
	}

	/**
	 * Mutates rc in place: each template flagged to use the system default is replaced by the one
	 * a new default object holds. All three templates must be non-null.
	 */
	public static void applySystemDefaults (EmailReminderBandanaData rc)
	{
		EmailReminderBandanaData tmp=new EmailReminderBandanaData();

		if (rc.getForcedCheckinTemplate().getUseSystemDefault()) {
			rc.forcedCheckinTemplate = tmp.forcedCheckinTemplate;
		}
		if (rc.getWarningTemplate().getUseSystemDefault()) {
			rc.warningTemplate = tmp.warningTemplate;
		}
		if (rc.getNotifyTemplate().getUseSystemDefault()) {
			rc.notifyTemplate = tmp.notifyTemplate;
		}
	}

	/*
	 *
	 * Singleton pattern
	 * 
	 * Return the global instance of this object.
	 */

	private static LockpointUtil instance=null;

	/**
	 * Synchronized so concurrent first calls create and autowire a single instance. The container
	 * manager must exist on the first call.
	 */
	public static synchronized LockpointUtil getInstance() {

		if (instance == null) {
			instance=new LockpointUtil();

			ObronoPluginContainerManager acm=ObronoPluginContainerManager.getInstance();
			acm.autowireComponent(instance);
		}

		return instance;
	}

	// We're a singleton, so users cannot just clone...
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
}
