// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import java.util.Map;

/** Typed view of the context map a web item is rendered with. */
public class DefaultWebInterfaceContext {
    private final Map context;

    public DefaultWebInterfaceContext(Map context) {
        this.context = context;
    }

    public Attachment getAttachment() {
        return (Attachment) context.get("attachment");
    }

    public Space getSpace() {
        return (Space) context.get("space");
    }

    public User getUser() {
        return (User) context.get("user");
    }
}
