// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.json.jsonator;

import com.atlassian.confluence.json.json.Json;

import org.json.JSONObject;

/** Turns beans, collections, maps and plain values into JSON with org.json. */
public class Jsonator {
    public Json convert(final Object value) {
        return new Json() {
            public String serialize() {
                return value == null ? "null" : JSONObject.valueToString(JSONObject.wrap(value));
            }
        };
    }
}
