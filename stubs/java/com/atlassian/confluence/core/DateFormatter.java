// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Formats dates with the site's patterns in a time zone. */
public class DateFormatter {
    private final TimeZone timeZone;
    private final FormatSettingsManager formatSettingsManager;
    private final Locale locale;

    public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager) {
        this(timeZone, formatSettingsManager, LocaleManager.DEFAULT_LOCALE);
    }

    public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        // Every user gets English here, as this stub's LocaleManager ignores the user; Confluence
        // uses the language chosen in the user's settings.
        this(timeZone, formatSettingsManager, localeManager.getLocale(AuthenticatedUserThreadLocal.getUser()));
    }

    private DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager, Locale locale) {
        this.timeZone = timeZone;
        this.formatSettingsManager = formatSettingsManager;
        this.locale = locale;
    }

    private String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(timeZone.getWrappedTimeZone());
        return format.format(date);
    }

    public String format(Date date) {
        return format(formatSettingsManager.getDateFormat(), date);
    }

    public String formatDateTime(Date date) {
        return format(formatSettingsManager.getDateTimeFormat(), date);
    }
}
