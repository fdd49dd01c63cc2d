package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.ObronoNotificationManager.ExpiredReason;
import com.obrono.plugins.lockpoint.licensing.LockpointLicenseData;

import java.security.Signature;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the licence key in global Bandana. A key is genuine when it parses and its signature
 * (Base64, SHA1withRSA over toAsciiBytes()) verifies with the public key of RsaPublicKeyLoader.
 */
public class LicenseManager {
	private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);
	private static final String LICENSE_KEY = "com.obrono.plugins.lockpoint.license";
	private static final long EXPIRING_SOON_MILLIS = 14L * 24 * 60 * 60 * 1000;
	private static LicenseManager instance;

	public static synchronized LicenseManager getInstance() {
		if (instance == null)
			instance = new LicenseManager();
		return instance;
	}

	private static Object getComponent(String name, Class type) {
		return ObronoPluginContainerManager.getInstance().getComponent(name, type);
	}

	private ObronoBandanaManager getBandanaManager() {
		return (ObronoBandanaManager) getComponent("obronoBandanaManager", ObronoBandanaManager.class);
	}

	/** The licence data of a genuine key, or null. */
	private static LockpointLicenseData parseGenuine(String key) {
		if (key == null)
			return null;
		LockpointLicenseData data = new LockpointLicenseData();
		if (!data.parseLicenseString(key) || data.getSignature() == null)
			return null;
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(RsaPublicKeyLoader.loadPublicKey());
			verifier.update(data.toAsciiBytes());
			if (verifier.verify(Base64.decodeBase64(new String(data.getSignature()).getBytes("ASCII"))))
				return data;
		} catch (Exception e) {
			log.error("Could not verify licence signature: " + e);
		}
		return null;
	}

	public Boolean isValidLicense(String key) {
		return parseGenuine(key) != null;
	}

	public void storeLicense(String key) {
		getBandanaManager().set(null, LICENSE_KEY, String.class, key);
	}

	public String getLicenseKey() {
		return (String) getBandanaManager().get(null, LICENSE_KEY, String.class);
	}

	/** The stored licence, or null when none is stored or it is not genuine. */
	public LockpointLicenseData getLicenseData() {
		return parseGenuine(getLicenseKey());
	}

	/**
	 * Throws with code NOKEY, INVALID or EXPIRED. An expired licence also mails the administrators.
	 */
	public void checkLicense() throws LockException {
		String key = getLicenseKey();
		if (key == null || key.length() == 0)
			throw new LockException("NOKEY");
		LockpointLicenseData data = parseGenuine(key);
		if (data == null)
			throw new LockException("INVALID");
		if (data.getHardStopExpirationDate() != 0 && data.getHardStopExpirationDate() < System.currentTimeMillis()) {
			ObronoNotificationManager notificationManager = (ObronoNotificationManager) getComponent("obronoNotificationManager", ObronoNotificationManager.class);
			notificationManager.sendExpiredNotification(data.getEvaluationLicense() ? ExpiredReason.TRIAL_LICENSE_EXPIRED : ExpiredReason.COMMERCIAL_LICENSE_EXPIRED);
			throw new LockException("EXPIRED");
		}
	}

	/** The hard stop falls within 14 days. */
	public Boolean isExpiringSoon() {
		LockpointLicenseData data = getLicenseData();
		return data != null && data.getHardStopExpirationDate() != 0
				&& data.getHardStopExpirationDate() - System.currentTimeMillis() < EXPIRING_SOON_MILLIS;
	}

	/** null without a licence or without a hard stop. */
	public static Date getHardExpirationDate() {
		LockpointLicenseData data = getInstance().getLicenseData();
		return data == null || data.getHardStopExpirationDate() == 0 ? null : new Date(data.getHardStopExpirationDate());
	}

	/** A genuine licence with neither a hard stop nor a support end date. */
	public static Boolean isFreeLicense() {
		LockpointLicenseData data = getInstance().getLicenseData();
		return data != null && data.getHardStopExpirationDate() == 0 && data.getSupportEndDate() == 0;
	}
}
