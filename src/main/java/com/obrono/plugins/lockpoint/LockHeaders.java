package com.obrono.plugins.lockpoint;

/**
 * Made by WebDavLockChecker while it reads the lock headers; it holds nothing.
 */
public final class LockHeaders {
	public LockHeaders(AbstractWebDavFilter filter) {
	}
}
