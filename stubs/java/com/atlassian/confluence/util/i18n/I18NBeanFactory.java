// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.util.i18n;

import java.util.Locale;

/** One I18NBean for every locale: the site speaks English. */
public class I18NBeanFactory {
    private final I18NBean bean = new I18NBean();

    public I18NBean getI18NBean() {
        return bean;
    }

    public I18NBean getI18NBean(Locale locale) {
        return bean;
    }
}
