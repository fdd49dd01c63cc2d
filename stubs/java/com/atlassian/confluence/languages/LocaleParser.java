// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.languages;

import java.util.Locale;

/** Parses "en" or "en_GB". */
public class LocaleParser {
    public static Locale toLocale(String locale) {
        String[] parts = locale.split("_");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
