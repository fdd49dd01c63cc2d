/*
 * Formats dates and millisecond timestamps for display, using the time zone of the user
 * authenticated on the current thread when setup is complete, and otherwise the global settings'
 * time zone. Platform services are looked up lazily from the global container and cached in static
 * fields shared by every instance, while a fresh DateFormatter is built on each call. A null date
 * or a zero timestamp renders as "(none)".
 */
package com.obrono.plugins.lockpoint;

import com.atlassian.config.util.BootstrapUtils;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.util.Date;

public class LockpointDateFormatter {
    private static FormatSettingsManager formatSettingsManager;
    private static LocaleManager localeManager;
    private static BootstrapManager bootstrapManager;
    private static SettingsManager settingsManager;
    private static UserAccessor userAccessor;

    /**
     * Zero stands for no date, so a timestamp of exactly 0 always prints "(none)" rather than a
     * formatted date.
     */
    public final String formatMillis(long millis) {
        return millis == 0L ? "(none)" : this.formatDate(new Date(millis));
    }

    private DateFormatter createFormatter() {
        // On build 1810 or later the formatter also gets the LocaleManager; older builds get the
        // two-argument constructor without it.
        return StartupAndShutdown.getBuildNumber() >= 1810 ? new DateFormatter(TimeZone.getInstance(this.getUserTimeZone().getID()), getFormatSettingsManager(), getLocaleManager()) : new DateFormatter(TimeZone.getInstance(this.getUserTimeZone().getID()), getFormatSettingsManager());
    }

    public final String formatDateTime(Date date) {
        return date == null ? "(none)" : this.createFormatter().formatDateTime(date);
    }

    private String formatDate(Date date) {
        return date == null ? "(none)" : this.createFormatter().format(date);
    }

    private static BootstrapManager getBootstrapManager() {
        // Fetched on first use and cached; every later call and every instance reuse the same
        // reference.
        if (bootstrapManager == null) {
            bootstrapManager = (BootstrapManager) BootstrapUtils.getBootstrapManager();
        }

        return bootstrapManager;
    }

    private static Settings getSettings() {
        if (settingsManager == null) {
            settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
        }

        return settingsManager.getGlobalSettings();
    }

    private static UserAccessor getUserAccessor() {
        if (userAccessor == null) {
            userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        }

        return userAccessor;
    }

    private TimeZone getUserTimeZone() {
        User user = AuthenticatedUserThreadLocal.getUser();
        // The user's own preference applies only when setup is complete and a user is set on this
        // thread; if either is missing, the global settings' time zone is used.
        return getBootstrapManager().isSetupComplete() && user != null ? getUserAccessor().getConfluenceUserPreferences(user).getTimeZone() : getSettings().getTimeZone();
    }

    private static FormatSettingsManager getFormatSettingsManager() {
        if (formatSettingsManager == null) {
            formatSettingsManager = (FormatSettingsManager) ContainerManager.getComponent("formatSettingsManager");
        }

        return formatSettingsManager;
    }

    private static LocaleManager getLocaleManager() {
        if (localeManager == null) {
            localeManager = (LocaleManager) ContainerManager.getComponent("localeManager");
        }

        return localeManager;
    }
}
