// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages.actions.beans;

/** Helper bean of the attachment actions; the stand-in keeps nothing in it. */
public class AttachmentBean {
}
