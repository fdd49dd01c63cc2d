// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.json.json;

/** A value that serializes to JSON text. */
public interface Json {
    String serialize();
}
