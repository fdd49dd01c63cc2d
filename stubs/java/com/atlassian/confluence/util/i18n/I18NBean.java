// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.util.i18n;

import java.text.MessageFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/** Looks keys up in the loaded bundles; an unknown key stands for itself. */
public class I18NBean {
    private final List<ResourceBundle> bundles = new CopyOnWriteArrayList<ResourceBundle>();

    public void addBundle(ResourceBundle bundle) {
        bundles.add(bundle);
    }

    public String getText(String key) {
        return getText(key, null);
    }

    /** Arguments are filled in with MessageFormat; without any the text comes back as it is. */
    public String getText(String key, Object[] args) {
        String text = key;
        for (ResourceBundle bundle : bundles) {
            try {
                text = bundle.getString(key);
                break;
            } catch (MissingResourceException e) {
                // try the next bundle
            }
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
