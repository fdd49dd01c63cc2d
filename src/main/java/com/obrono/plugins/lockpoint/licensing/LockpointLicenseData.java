/*
 * Holds a license's fields and converts them to and from text. toLicenseString joins them with
 * colons in a fixed order, toSignedString appends the signature as a twelfth field, and
 * toBase64Wrapped encodes that as Base64 in 60-character lines. parseLicenseString reverses these
 * steps and overwrites the public fields in place.
 */
package com.obrono.plugins.lockpoint.licensing;

import com.obrono.plugins.lockpoint.LockException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockpointLicenseData implements Serializable
{
	static final long serialVersionUID = 1702567937834519719L;

	private static final Logger logger = LoggerFactory.getLogger(LockpointLicenseData.class);

	public int version;

	public String licensedOrganization;
	public String serverId;
	public int    licenseType;
	public int    licensedUsers;
	public long   generationDate;
	public long   supportEndDate;
	public long   hardStopExpirationDate;
	
	public int versionMajor;
	public int versionMinor;
	public int versionPoint;

	public char[] signature;

	//************************************************************************************
	//CONSTRUCTORS
	public LockpointLicenseData() {
		this(0);
	}

	public LockpointLicenseData(int licenseType)
	{
		long now = (new Date()).getTime();

		version               = 1;
		licensedOrganization  = null;
		serverId              =	null;
		this.licenseType      = licenseType;
		licensedUsers         = 0;
		generationDate        = now;
		// Only type 1 gets a hard stop, 31 days of milliseconds (2,678,400,000) after creation;
		// other types store 0.
		hardStopExpirationDate= (licenseType == 1 ? now + (31L * 24 * 60 * 60 * 1000) : 0); //31 days
		supportEndDate        = 0;
		versionMajor          = 1;
		versionMinor          = 2;
		versionPoint          = 0;
	}

	//************************************************************************************
	// MARSHALLING AND UNMARSHALLING LICENSE STRINGS
	private String toLicenseString()
	{
		// The order must match the order parseLicenseString reads tokens in. A null organization
		// or a null or empty server ID is written as a single space because StringTokenizer skips
		// empty tokens, which would shift every later field; parsing trims it back to "".
		return Integer.toString(version)
		+ ":" + (licensedOrganization != null ? licensedOrganization : " ")

		//Don't permit empty-string server IDs
		+ ":" + ((serverId != null && serverId.length() > 0) ? serverId : " ")

		+ ":" + licenseType
		+ ":" + Integer.toString(licensedUsers)
		+ ":" + Long.toString(generationDate)
		+ ":" + Long.toString(supportEndDate)
		+ ":" + Long.toString(hardStopExpirationDate)
		+ ":" + Integer.toString(versionMajor)
		+ ":" + Integer.toString(versionMinor)
		+ ":" + Integer.toString(versionPoint);
	}

	/**
	 * Returns null, after logging, if ASCII is unavailable.
	 */
	public final byte[] toAsciiBytes()
	{
		String licenseString = toLicenseString();
		byte[] rvBytes = null;
		try {
			rvBytes = licenseString.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			logger.error("Could not encode license string: " + e);
		}

		return rvBytes;
	}

	private String toSignedString()
	{
		String sig = "";

		if (signature != null) {
			sig = new String(signature);
		}

		// With no signature this ends in a bare colon, which parses as 11 tokens and leaves
		// signature null.
		return toLicenseString() + ":" + sig;
	}

	//Zero length string is return value on failure
	public final String toBase64Wrapped()
	{
		String rv = "";

		String s1 = toSignedString();
		String s2 = "";

		try {
			byte[] bytes = s1.getBytes("ASCII");

			bytes = Base64.encodeBase64(bytes);						//This to b64 chars

			s1 = new String(bytes, "ASCII");

			//Wrap s1 into 60 char lines
			int runningLength = s1.length();
			int pos = 0;										//where in the "real" string we are
			// Example: a 130-character encoding gives lines of 60, 60 and 10 characters, each
			// followed by a newline, as runningLength goes 130, 70, 10, then -50.
			while (runningLength > 0) {
				int offset = (runningLength > 60 ? 60 : runningLength);
				s2 += s1.substring(pos, pos+offset);
				s2 += "\n";
				runningLength -= 60;
				pos += 60;
			}

			rv = s2;
		}
		catch (UnsupportedEncodingException e) {
			logger.error("Could not construct b64 license string: " + e);
		}

		return rv;
	}

	public final Boolean parseLicenseString(String s)
	{
		Boolean rv = null;
		try {
			//Chop off everything under the signature
			int index = s.indexOf("*********");
			// Input from the first run of nine asterisks onward is dropped; without that marker
			// the whole input is decoded.
			String s1 = (index != -1 ? s.substring(0, index) : s);

			//We have to strip out newline chars:
			while ((index = s1.indexOf("\n")) != -1) {
				s1 = s1.substring(0,index) + s1.substring(index+1);
			}

			byte[] b1 = s1.getBytes("ASCII");
			byte[] b2 = Base64.decodeBase64(b1);
			String s2 = new String(b2, "ASCII");

			StringTokenizer st = new StringTokenizer(s2, ":");

			// 11 tokens is an unsigned string and 12 a signed one; any other count, such as from a
			// colon inside the organization, is rejected.
			if (st.countTokens() == 11 || st.countTokens() == 12) {
				// Fields are set as tokens are read, so a number failing part way leaves earlier
				// fields overwritten while the method returns false.
				version =                Integer.parseInt(st.nextToken());
				licensedOrganization =   st.nextToken().trim();
				serverId =               st.nextToken().trim();

				String tempLType = st.nextToken();
				// Besides a number, the words true and false are accepted and mapped to 1 and 0.
				if (tempLType.equals("true"))
					licenseType = 1;
				else if (tempLType.equals("false"))
					licenseType = 0;
				else
					licenseType = Integer.parseInt(tempLType);

    			licensedUsers =	       Integer.parseInt(st.nextToken());
				generationDate =         Long.parseLong(st.nextToken());
				supportEndDate =         Long.parseLong(st.nextToken());
				hardStopExpirationDate = Long.parseLong(st.nextToken());
				versionMajor	 =	         Integer.parseInt(st.nextToken());
				versionMinor	 =	         Integer.parseInt(st.nextToken());
				versionPoint	 =	         Integer.parseInt(st.nextToken());

				//If we have a signature
				if (st.hasMoreTokens()) {
					signature = st.nextToken().toCharArray();
				} else {
					signature = null;
				}

				rv = true;
			} else {
				// The handler below catches this, so a wrong count, like a null input, is logged
				// and returns false.
				throw new LockException("Incorrect token count in license string: " + st.countTokens());
			}

		} catch (Exception e) {
			logger.error("Could not parse license string: " + e.toString());
			rv = false;
		}

		return rv;
	}

	public String toString()
	{
		return toSignedString();
	}

	//************************************************************************************
	//GETTERS
	public Boolean getEvaluationLicense()
	{
		return licenseType == 1;
	}

	public Boolean getNoncommercialLicense()
	{
		return licenseType == 2;
	}

	public String getLicensedOrganization()
	{
		// After a parse these hold trimmed text, so the single-space placeholder also comes back
		// as "".
		return (licensedOrganization != null ? licensedOrganization : "");
	}

	public String getServerId()
	{
		return (serverId != null ? serverId : "");
	}

	public int getLicensedUsers()
	{
		return licensedUsers;
	}

	public long getSupportEndDate()
	{
		return supportEndDate;
	}

	public long getHardStopExpirationDate()
	{
		return hardStopExpirationDate;
	}

	public int getVersion()
	{
		return version;
	}

	public char[] getSignature()
	{
		return signature;
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	public long getGenerationDate()
	{
		return generationDate;
	}

	public int getVersionMajor()
	{
		return versionMajor;
	}

	public int getVersionMinor()
	{
		return versionMinor;
	}

	public int getVersionPoint()
	{
		return versionPoint;
	}
}
