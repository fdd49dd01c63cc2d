/*
 * Serializable, immutable holder of a single user name, set once in the constructor.
 */
package com.obrono.plugins.lockpoint.webdav;

import java.io.Serializable;

public class FilterSession implements Serializable {
    private String userName;

    public FilterSession(String userName) {
        this.userName = userName;
    }

    public final String getUserName() {
        return userName;
    }
}
