// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.security;

/** The permissions a space grants. */
public enum Permission {
    VIEW, EDIT, ADMINISTER
}
