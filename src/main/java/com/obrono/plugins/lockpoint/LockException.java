package com.obrono.plugins.lockpoint;

/**
 * A licence or lock failure; the message is a short code.
 */
public class LockException extends Exception {
	public LockException(String code) {
		super(code);
	}
}
