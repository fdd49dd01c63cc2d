// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

/** Every user reads the site in its default locale. */
public class LocaleManager {
    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    public Locale getLocale(User user) {
        return DEFAULT_LOCALE;
    }
}
