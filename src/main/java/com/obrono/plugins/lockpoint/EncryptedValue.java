package com.obrono.plugins.lockpoint;

/**
 * One value of a LockPropertyValue; it holds nothing.
 */
public final class EncryptedValue {
}
