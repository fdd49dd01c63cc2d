/*
 * Quartz job that scans every space's checked-out attachments and either force-unlocks those held
 * longer than the space's forced-checkin interval or sends a one-time warning once the warning
 * interval has passed. Before scanning it stops early unless the plugin container exists, the
 * plugin is enabled, the cluster helper picks this node and the license check passes; a failed
 * license check disables the plugin. Intervals come from per-space reminder data in hours, with
 * separate values for WebDAV and normal checkouts, and zero turns a step off. Unlocks and warning
 * marks run through TransactionTemplate callbacks, while emails are queued through MailHelper.
 */
package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.cluster.ClusterHelper;
import com.obrono.plugins.lockpoint.mail.MailQueueItemFromContent;
import com.obrono.plugins.lockpoint.model.EmailReminderBandanaData;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.quartz.jobs.AbstractJob;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically checks for locked attachments for which a reminder is due or an automatic unlock needs to be performed,
 * and if so, runs it.
 */
public class AutomaticUnlockJob extends AbstractJob {
    private static final Logger logger = LoggerFactory.getLogger(AutomaticUnlockJob.class);

    public void doExecute(JobExecutionContext context) {
        this.runUnlockCheck();
    }

    private void runUnlockCheck() {
        ObronoPluginContainerManager containerManager;
        // The static instance is set only when the plugin's container manager is constructed, so
        // null means the Spring context is not built yet and this run is skipped; the next trigger
        // tries again.
        if ((containerManager = ObronoPluginContainerManager.getInstance()) == null) {
            logger.debug("Deferring cron execution until we have plugin context");
            return;
        }

        // These beans come from the plugin's own container by name and type, while SpaceManager is
        // fetched from the global ContainerManager further down.
        StartupAndShutdown startupAndShutdown = (StartupAndShutdown) containerManager.getComponent("startupAndShutdown", StartupAndShutdown.class);
        TransactionTemplate transactionTemplate = (TransactionTemplate) containerManager.getComponent("transactionTemplate", TransactionTemplate.class);
        LockpointUtil lockpointUtil = (LockpointUtil) containerManager.getComponent("lockpointUtil", LockpointUtil.class);
        LicenseManager licenseManager = LicenseManager.getInstance();
        ObronoNotificationManager notificationManager = (ObronoNotificationManager) containerManager.getComponent("obronoNotificationManager", ObronoNotificationManager.class);
        // While the plugin is disabled, nothing is scanned and no license mail is sent.
        if (!startupAndShutdown.isEnabled()) {
            logger.debug("We are not yet enabled, so skipping this cron execution.");
            return;
        }

        ClusterHelper clusterHelper = (ClusterHelper) containerManager.getComponent("clusterHelper", ClusterHelper.class);
        // The key is the class name plus ".internalDoExecute"; in a cluster only a node for which
        // shouldPerform answers true for that key goes on to scan.
        if (!clusterHelper.shouldPerform(this.getClass().getName() + ".internalDoExecute")) {
            logger.debug("We are not the cluster master, so we will not run cron.");
            return;
        }

        // A LockException here means the license is not active: the plugin is destroyed if still
        // enabled, so later runs stop at the isEnabled check above; an error from destroy is only
        // logged, and the run ends on every branch.
        try {
            licenseManager.checkLicense();
        } catch (LockException notActivated) {
            logger.warn("Plugin not yet activated: cron job standing down!");
            if (startupAndShutdown.isEnabled()) {
                try {
                    startupAndShutdown.destroy();
                    return;
                } catch (Exception disableError) {
                    logger.error("Error disabling plugin: " + disableError);
                    return;
                }
            }

            return;
        }

        // This is checked on every run; repeat mails are suppressed by the stored flags that
        // sendExpiringSoonNotification checks before sending.
        if (licenseManager.isExpiringSoon()) {
            notificationManager.sendExpiringSoonNotification();
        }

        SpaceManager spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");
        List spaces = spaceManager.getAllSpaces();
        // One timestamp is taken before the loops, so every checkout in a run is compared against
        // the same instant.
        long nowMillis = Calendar.getInstance().getTime().getTime();
        Iterator spaceIterator = spaces.iterator();

        while (spaceIterator.hasNext()) {
            Space space = (Space) spaceIterator.next();
            // Reminder settings are read once per space and apply to every checkout found in that
            // space.
            EmailReminderBandanaData reminderData = lockpointUtil.getEmailReminderData(space);
            Iterator checkoutIterator = AttachmentCheckout.findCheckedOutInSpace(space).iterator();

            while (checkoutIterator.hasNext()) {
                AttachmentCheckout checkout = (AttachmentCheckout) checkoutIterator.next();
                Date checkedOutDate = checkout.getCheckedOutDate();
                long checkedOutMillis = checkedOutDate.getTime();
                Attachment attachment = checkout.getAttachment();
                // A deleted owning page only suppresses the emails; the unlock and the warning
                // mark still happen.
                Boolean onDeletedPage = false;
                // A checkout with no attachment is logged and skipped entirely, with no unlock and
                // no warning.
                if (attachment == null) {
                    logger.warn("Could not find attachment object associated with " + checkout);
                } else {
                    ContentEntityObject content;
                    if ((content = attachment.getContent()) != null && content.isDeleted()) {
                        onDeletedPage = true;
                    }

                    long warningMillis;
                    long unlockMillis;
                    // Hours become milliseconds at 3600000 per hour, so 24 hours gives 86400000
                    // ms; the L suffix keeps the multiplication in long arithmetic.
                    if (checkout.isCheckedOutWebDav()) {
                        warningMillis = reminderData.warningTemplate.webdavHours * 3600000L;
                        unlockMillis = reminderData.forcedCheckinTemplate.webdavHours * 3600000L;
                    } else {
                        warningMillis = reminderData.warningTemplate.normalHours * 3600000L;
                        unlockMillis = reminderData.forcedCheckinTemplate.normalHours * 3600000L;
                    }

                    // The checkout time plus the forced-checkin interval is the unlock deadline
                    // shown in both kinds of email; with a zero interval it is just the checkout
                    // time.
                    Date expirationDate = new Date(checkedOutMillis + unlockMillis);
                    // Unlocking wins over warning: if both intervals have passed, only this branch
                    // runs. For example, with 24 warning hours and 48 unlock hours, at 30 hours
                    // after checkout a warning goes out if none was sent, and at 49 hours the
                    // attachment is unlocked. Both comparisons are strict, so the exact boundary
                    // instant does not trigger.
                    if (unlockMillis != 0L && nowMillis > checkedOutMillis + unlockMillis) {
                        logger.debug("Forcing the unlock of attachment " + checkout);
                        if (onDeletedPage) {
                            logger.debug("Attachment belongs to a deleted page, so unlock email will not be sent for: " + checkout);
                        } else {
                            sendUnlockEmail(checkout, expirationDate, reminderData.forcedCheckinTemplate.getSubject(), reminderData.forcedCheckinTemplate.getBodyText());
                        }

                        logger.debug("Unlocking within transaction");
                        this.unlockInTransaction(transactionTemplate, checkout, lockpointUtil);
                    } else if (warningMillis != 0L && nowMillis > checkedOutMillis + warningMillis && !checkout.hasSentWarningEmail()) {
                        if (onDeletedPage) {
                            logger.debug("Attachment belongs to a deleted page, so warning email will not be sent for: " + checkout);
                        } else {
                            logger.debug("Sending an unlock warning for attachment " + checkout);
                            sendUnlockEmail(checkout, expirationDate, reminderData.warningTemplate.getSubject(), reminderData.warningTemplate.getBodyText());
                        }

                        logger.debug("Marking as having warning email sent in database");
                        this.markWarningSent(transactionTemplate, checkout);
                    }

                    logger.debug("Finished evaluating attachment " + checkout + " for potential unlock requirements");
                }
            }
        }
    }

    /**
     * The unlock runs as a TransactionTemplate callback, so its persistence work happens inside
     * one transaction.
     */
    private void unlockInTransaction(TransactionTemplate transactionTemplate, AttachmentCheckout checkout, LockpointUtil lockpointUtil) {
        transactionTemplate.execute(new UnlockTransaction(this, checkout, lockpointUtil));
    }

    private void markWarningSent(TransactionTemplate transactionTemplate, AttachmentCheckout checkout) {
        transactionTemplate.execute(new MarkWarningTransaction(this, checkout));
    }

    /**
     * The owner is looked up from the checkout's username; an unknown user or an empty or null
     * email address is logged and no mail is queued. The subject and body come from the space's
     * reminder template, and the deadline is added to the Velocity context as "expirationDate",
     * formatted by LockpointDateFormatter.formatDateTime.
     */
    private static void sendUnlockEmail(AttachmentCheckout checkout, Date expirationDate, String subject, String bodyText) {
        String ownerName = checkout.getCheckedOutUsername();
        User owner = MailHelper.findUser(ownerName);
        LockpointDateFormatter dateFormatter = new LockpointDateFormatter();
        if (owner == null) {
            logger.warn("Could not find owner " + ownerName + " of locked attachment " + checkout);
        } else {
            String email = owner.getEmail();
            if (email != null && email.length() != 0) {
                MailQueueItemFromContent mailItem = new MailQueueItemFromContent(owner, bodyText, subject);
                MailHelper.fillAttachmentDetails(mailItem, checkout);
                mailItem.addVelocityContextParam("expirationDate", dateFormatter.formatDateTime(expirationDate));
                logger.debug("Queueing email for " + ownerName + " for attachment " + checkout);
                MailHelper.enqueue(mailItem);
            } else {
                logger.warn("Could not send Obrono Lockpoint notification to user " + ownerName + " because the user's email address was empty.");
            }
        }

    }
}
