/*
 * Sends plain-text template mails to members of the confluence-administrators group about license
 * expiry, approaching expiry and first install. Each kind of mail is guarded by a Boolean flag in
 * Bandana storage under a suffixed key, so it goes out once until the flag is reset. Every mail is
 * a NonUserMailNotificationQueueItem whose Velocity context carries license details plus caller
 * parameters, queued on the "mail" task queue. The collaborators arrive through setters and must
 * all be set before any send method is called.
 */
package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.licensing.LockpointLicenseData;
import com.atlassian.confluence.mail.template.AbstractMailNotificationQueueItem;
import com.atlassian.confluence.mail.template.NonUserMailNotificationQueueItem;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to send email to users.
 */

public class ObronoNotificationManager {
    private static final Logger logger;
    private ObronoBandanaManager bandanaManager;
    private UserAccessor userAccessor;
    private SettingsManager settingsManager;
    private MultiQueueTaskManager taskManager;

    static {
        logger = LoggerFactory.getLogger(ObronoNotificationManager.class);
    }

    public void setObronoBandanaManager(ObronoBandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public void setTaskManager(MultiQueueTaskManager taskManager) {
        this.taskManager = taskManager;
    }

    /**
     * A missing group or a null member list yields an empty list, and members whose user lookup
     * returns null are left out.
     */
    private List getAdministrators() {
        ArrayList administrators = new ArrayList();

        Group group;
        if ((group = this.userAccessor.getGroup("confluence-administrators")) != null) {
            List memberNames;
            if ((memberNames = this.userAccessor.getMemberNamesAsList(group)) == null) {
                return administrators;
            }

            Iterator memberIterator = memberNames.iterator();

            while (memberIterator.hasNext()) {
                String memberName = (String) memberIterator.next();
                User user;
                if ((user = this.userAccessor.getUser(memberName)) != null) {
                    administrators.add(user);
                }
            }
        }

        return administrators;
    }

    /**
     * Free licenses never get this mail; the first call stores the expired flag as true and sends,
     * and later calls return early until clearSentFlags runs.
     */
    public final void sendExpiredNotification(ExpiredReason reason) {
        LicenseManager.getInstance();
        if (LicenseManager.isFreeLicense()) {
            return;
        }
        if (this.checkAndSetSent("com.obrono.plugins.lockpoint.sent-expired", Boolean.valueOf(true))) {
            return;
        }

        HashMap contextParams = new HashMap();
        contextParams.put("expiredReason", reason);
        this.sendEmailToUsers(this.getAdministrators(), "notify-expired.vm", "Your Obrono Lockpoint license has expired", contextParams);
    }

    public final void sendExpiringSoonNotification() {
        LicenseManager.getInstance();
        if (LicenseManager.isFreeLicense()) {
            return;
        }
        // If the expired mail has already gone out, the expiring-soon mail is skipped; otherwise
        // the expired flag is written as false, which records nothing as sent, and only then is
        // the expiring-soon flag checked and set.
        if (this.checkAndSetSent("com.obrono.plugins.lockpoint.sent-expired", Boolean.valueOf(false))) {
            return;
        }
        if (this.checkAndSetSent("com.obrono.plugins.lockpoint.sent-expiring-soon", Boolean.valueOf(true))) {
            return;
        }
        this.sendEmailToUsers(this.getAdministrators(), "notify-expiring-soon.vm", "Your Obrono Lockpoint license is expiring soon", new HashMap());
    }

    /**
     * Both license flags return to false so a later expiry can notify again; the first-install
     * flag is not touched and stays set.
     */
    public final void clearSentFlags() {
        this.resetFlag("com.obrono.plugins.lockpoint.sent-expired");
        this.resetFlag("com.obrono.plugins.lockpoint.sent-expiring-soon");
    }

    public final void sendFirstInstallNotification() {
        if (this.checkAndSetSent("com.obrono.plugins.lockpoint.sent-install-email", Boolean.valueOf(true))) {
            return;
        }

        this.sendEmailToUsers(this.getAdministrators(), "notify-first-install.vm", "Welcome to Obrono Lockpoint!", new HashMap());
    }

    /**
     * Appends a fixed ".1.2.0" suffix, e.g. "com.obrono.plugins.lockpoint.sent-expired" becomes
     * "com.obrono.plugins.lockpoint.sent-expired.1.2.0". Flags stored under another suffix are
     * separate.
     */
    private static String buildBandanaKey(String baseKey) {
        return baseKey + ".1.2.0";
    }

    /**
     * Returns true only when a stored flag exists and is true. Otherwise it stores the given value
     * and returns false. For example, with value true the first call stores true and returns
     * false, so the caller sends; the next call returns true, so the caller skips. Passing false
     * never marks anything as sent.
     */
    private Boolean checkAndSetSent(String baseKey, Boolean value) {
        String key = buildBandanaKey(baseKey);
        Boolean alreadySent;
        if ((alreadySent = (Boolean) this.bandanaManager.get(null, key, Boolean.class)) != null && alreadySent.booleanValue()) {
            return true;
        } else {
            this.bandanaManager.set(null, key, Boolean.class, value);
            return false;
        }
    }

    private void resetFlag(String baseKey) {
        this.bandanaManager.set(null, buildBandanaKey(baseKey), Boolean.class, Boolean.valueOf(false));
    }

    /**
     * Users with a null or empty email are passed over, and the loop returns once the iterator is
     * exhausted.
     */
    private void sendEmailToUsers(List users, String templateName, String subject, Map contextParams) {
        Iterator userIterator = users.iterator();

        while (true) {
            User user;
            String email;
            do {
                if (!userIterator.hasNext()) {
                    return;
                }

                user = (User) userIterator.next();
            } while ((email = user.getEmail()) == null);

            if (!StringUtils.isEmpty(email)) {
                logger.debug("Sending email to user " + user + " at address: " + email);
                NonUserMailNotificationQueueItem item = new NonUserMailNotificationQueueItem(email, "template/lockpoint/email/", templateName, subject, "text/plain");
                this.addVelocityContext(item, contextParams);
                this.queueMail(item);
            }
        }
    }

    /**
     * When no context path is set on this thread, an empty one is put into the request cache under
     * "confluence.context.path" before the item is queued, for the
     * ConfluenceWebResourceIntegration case named in the debug message.
     */
    void queueMail(AbstractMailNotificationQueueItem item) {
        Map requestCache = RequestCacheThreadLocal.getRequestCache();
        if (RequestCacheThreadLocal.getContextPath() == null) {
            logger.debug("Inserting empty context path to work around ConfluenceWebResourceIntegration issue!");
            requestCache.put("confluence.context.path", "");
            RequestCacheThreadLocal.setRequestCache(requestCache);
        }

        this.taskManager.addTask("mail", item);
    }

    private void addVelocityContext(AbstractMailNotificationQueueItem item, Map contextParams) {
        this.settingsManager.getGlobalSettings().getBaseUrl();
        LockpointDateFormatter dateFormatter = new LockpointDateFormatter();
        // Each mail carries the license data (null without a licence) and its support-end and
        // hard-stop dates, formatted, or "(none)" when there is none.
        LockpointLicenseData licenseData = LicenseManager.getInstance().getLicenseData();
        item.addVelocityContextParam("lld", licenseData);
        item.addVelocityContextParam("sed", dateFormatter.formatMillis(licenseData == null ? 0L : licenseData.getSupportEndDate()));
        item.addVelocityContextParam("hsd", dateFormatter.formatMillis(licenseData == null ? 0L : licenseData.getHardStopExpirationDate()));
        item.addVelocityContextParam("iflt", LicenseManager.isFreeLicense());
        // Caller parameters such as "expiredReason" are added after the standard license entries.
        Iterator entryIterator = contextParams.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            item.addVelocityContextParam(key, value);
        }

    }

    /**
     * A reason is passed to the expired-notice template as the "expiredReason" context value.
     */
    public enum ExpiredReason {
        TRIAL_LICENSE_EXPIRED(0),
        SUPPORT_EXPIRED(1),
        COMMERCIAL_LICENSE_EXPIRED(2),
        LICENSE_SIZE_EXCEEDED(3),
        SERVER_ID_MISMATCH(4),
        CLUSTER_NODE_MISMATCH(5);

        private int value;

        private ExpiredReason(int value) {
            this.value = value;
        }
    }
}
