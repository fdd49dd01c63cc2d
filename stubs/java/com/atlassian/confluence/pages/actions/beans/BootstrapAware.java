// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages.actions.beans;

/** An action that loads what it works on before it is validated. */
public interface BootstrapAware {
    void bootstrap();
}
