package com.obrono.plugins.lockpoint;

/**
 * Asked before every lock: a lock needs a valid licence.
 */
public final class LockPermit {
	private static final LockPermit instance = new LockPermit();

	public static LockPermit getInstance() {
		return instance;
	}

	public void check() throws LE {
		try {
			LicenseManager.getInstance().checkLicense();
		} catch (LockException e) {
			throw new LE(e.getMessage(), true);
		}
	}
}
