// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;

/** Text helpers, and the host's build number: the setting standin.buildNumber, 1911 by default. */
public class GeneralUtil {
    public static String htmlEncode(String text) {
        return text == null ? "" : StringEscapeUtils.escapeHtml(text);
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getBuildNumber() {
        return System.getProperty("standin.buildNumber", "1911");
    }
}
