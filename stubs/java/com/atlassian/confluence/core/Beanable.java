// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.core;

/** An action whose result is the JSON of a bean. */
public interface Beanable {
    Object getBean();
}
