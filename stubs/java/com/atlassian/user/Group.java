// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.user;

/** A group of users. */
public class Group {
    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
