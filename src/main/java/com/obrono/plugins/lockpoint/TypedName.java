/*
 * Holds a class and a name as a mutable pair, both public and set at construction.
 */
package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.webdav.WebDavFilter;

public final class TypedName {
    public Class type;
    public String name;

    public TypedName(WebDavFilter filter, Class type, String name) {
        this.type = type;
        this.name = name;
    }
}
