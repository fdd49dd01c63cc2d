/*
 * Holds a property name with an array of EncryptedValue entries and an active flag, all publicly
 * settable.
 */
package com.obrono.plugins.lockpoint;

public final class LockPropertyValue {
    public String name;
    public EncryptedValue[] values;
    public Boolean active;

    public LockPropertyValue(String name, EncryptedValue[] values, Boolean active) {
        this.name = name;
        this.values = values;
        this.active = active;
    }
}
