/*
 * Static helpers for checkout mails: they look up a user, fill a mail queue item's Velocity
 * context with one checkout's file and page details, and queue the item. User, page and settings
 * lookups go through the host's ContainerManager. The notification manager that queues the mail
 * comes from the plugin's own container.
 */
package com.obrono.plugins.lockpoint;

import com.atlassian.confluence.mail.template.AbstractMailNotificationQueueItem;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

/**
 * Mails about one checkout: the details the templates use are fileName, pageTitle, pageUrl,
 * spaceKey, owner and checkoutDate.
 */
public final class MailHelper {
	public static User findUser(String userName) {
		return ((UserAccessor) ContainerManager.getComponent("userAccessor")).getUser(userName);
	}

	public static void fillAttachmentDetails(AbstractMailNotificationQueueItem item, AttachmentCheckout checkout) {
		// The page is looked up by the checkout's page id. Its title, URL path and space key are
		// read below, so a checkout whose id finds no page fails here.
		AbstractPage page = ((PageManager) ContainerManager.getComponent("pageManager")).getAbstractPage(checkout.getPageId());
		String baseUrl = ((SettingsManager) ContainerManager.getComponent("settingsManager")).getGlobalSettings().getBaseUrl();
		item.addVelocityContextParam("fileName", checkout.getFileName());
		item.addVelocityContextParam("pageTitle", page.getTitle());
		// pageUrl is the global base URL and the page's URL path joined with nothing between them.
		item.addVelocityContextParam("pageUrl", baseUrl + page.getUrlPath());
		item.addVelocityContextParam("spaceKey", page.getSpaceKey());
		item.addVelocityContextParam("owner", checkout.getCheckedOutUsername());
		// checkoutDate goes into the template as text formatted by LockpointDateFormatter, not as
		// a Date.
		item.addVelocityContextParam("checkoutDate", new LockpointDateFormatter().formatDateTime(checkout.getCheckedOutDate()));
	}

	/** Queued as ObronoNotificationManager queues its own mails. */
	public static void enqueue(AbstractMailNotificationQueueItem item) {
		((ObronoNotificationManager) ObronoPluginContainerManager.getInstance().getComponent("obronoNotificationManager", ObronoNotificationManager.class)).queueMail(item);
	}
}
