// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.core;

/** A stored Velocity decorator: name, body and the space it belongs to. */
public class PersistentDecorator {
    private String spaceKey;
    private String name;
    private String body;

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
