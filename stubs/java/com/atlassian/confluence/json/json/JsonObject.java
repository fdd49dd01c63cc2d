// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.json.json;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** A JSON object built property by property. */
public class JsonObject implements Json {
    private final Map<String, Json> properties = new LinkedHashMap<String, Json>();

    public void setProperty(String name, Json value) {
        properties.put(name, value);
    }

    public String serialize() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Json> property : properties.entrySet()) {
            if (out.length() > 1)
                out.append(',');
            out.append(JSONObject.quote(property.getKey())).append(':').append(property.getValue().serialize());
        }
        return out.append('}').toString();
    }
}
