// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.security;

/** Marks an action that may ask for a captcha. */
public interface CaptchaAware {
}
