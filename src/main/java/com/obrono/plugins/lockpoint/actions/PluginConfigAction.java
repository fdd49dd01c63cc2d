/*
 * Backs the plugin configuration page. It loads four global settings and the license state for
 * display, installs a newly entered license key, and saves the settings from the form.
 * pluginConfig, doPluginConfig and doPluginSettings each end by calling loadSettingsAndLicense.
 * That call overwrites the setting fields from the global settings manager and recomputes the
 * license fields that the page's getters read. saveSettings writes whatever values the setters
 * left in the setting fields before that reload.
 */
package com.obrono.plugins.lockpoint.actions;

import com.obrono.plugins.lockpoint.ObronoGlobalSettingsManager;
import com.obrono.plugins.lockpoint.ObronoNotificationManager;
import com.obrono.plugins.lockpoint.LockException;
import com.obrono.plugins.lockpoint.StartupAndShutdown;
import com.obrono.plugins.lockpoint.LicenseManager;
import com.obrono.plugins.lockpoint.events.LockpointLicenseEvent;
import com.obrono.plugins.lockpoint.licensing.LockpointLicenseData;
import com.atlassian.confluence.core.ConfluenceActionSupport;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action class that populates and supports the Plugin Configuration page.
 */
public class PluginConfigAction extends ConfluenceActionSupport
{
    /** Our logger */
    private static final Logger log = LoggerFactory.getLogger(PluginConfigAction.class);

    /** Collection of messages to return */
    private List messages = new LinkedList();

    /**
     * Null or empty means no key was submitted; installLicenseKey then skips installation and only
     * reloads.
     */
    private String licenseKey = null;

    private LockpointLicenseData lockpointLicenseData;

    /**
     * Starts true; loadSettingsAndLicense resets it before each check and clears it only when
     * checkLicense throws.
     */
    private Boolean licenseOkay = true;

    /**
     * Holds a message key for the page, not display text.
     */
    private String licenseStatus;

    /**
     * Null when the license check passes; otherwise it is "Code: " plus the exception message, so
     * a message of "42" gives "Code: 42".
     */
    private String extendedLicenseStatus;

    /**
     * Used only to restart after a different license key has been stored.
     */
    private StartupAndShutdown startupAndShutdown;

    /**
     * These defaults hold only until loadSettingsAndLicense overwrites them from the global
     * settings.
     */
    private Boolean showAttachmentOwners = false;
    private Boolean enableProjectDocuments = false;
    private Boolean enableVisioDocuments = false;
    private Boolean permitUploadWithoutLock = false;

    private ObronoGlobalSettingsManager globalSettingsManager;
    private ObronoNotificationManager obronoNotificationManager;

    public void setObronoGlobalSettingsManager(ObronoGlobalSettingsManager g) {
        this.globalSettingsManager = g;
    }

    public void setObronoNotificationManager(ObronoNotificationManager a) {
        this.obronoNotificationManager = a;
    }

    /**
     * Returns SUCCESS whatever the license outcome; a failed check shows up only through
     * licenseOkay, licenseStatus and extendedLicenseStatus.
     */
    private String loadSettingsAndLicense()
	{
		showAttachmentOwners = globalSettingsManager.getShowAttachmentOwners();
		enableVisioDocuments = globalSettingsManager.getEnableVisioDocuments();
		enableProjectDocuments = globalSettingsManager.getEnableProjectDocuments();
		permitUploadWithoutLock = globalSettingsManager.getPermitUploadWithoutLock();

		// Get the best current information on the license
		LicenseManager license_manager = LicenseManager.getInstance();

		// Reset before checking so the flag reflects only this check, not an earlier one on the
		// same instance.
		licenseOkay = true;

		try {
			license_manager.checkLicense();
			extendedLicenseStatus = null;
		} catch (LockException e) {
			licenseOkay = false;

			extendedLicenseStatus = "Code: " + e.getMessage();
		}

		if ( licenseOkay ) {
			// Sent flags are cleared only when the license checks out; a failing license leaves
			// them as they are.
			obronoNotificationManager.clearSentFlags();
		}

		// For example, a LockException from checkLicense leaves licenseOkay false and selects the
		// licenseinvalid key.
		licenseStatus = licenseOkay
			? "com.obrono.plugins.lockpoint.systemadmin.licensevalid"
			: "com.obrono.plugins.lockpoint.systemadmin.licenseinvalid";

		// Read after the check; getLicenseTypeKey treats a null result as an invalid license.
		lockpointLicenseData = license_manager.getLicenseData();

		return SUCCESS;
	}
    
    /**
     * Called by the Confluence framework to load the template fresh for display.
     *
     * @return Confluence's success view while loading the bean with the current configuration
     */
    public String pluginConfig()
    {
        return loadSettingsAndLicense();
    }

    /**
     * An invalid key adds an action error. A key equal to the stored one changes nothing. Any
     * other valid key is stored and then triggers a message, a restart and an event. Every path
     * reloads and returns SUCCESS, so errors reach the page only as action errors.
     */
    private String installLicenseKey()
	{
		LicenseManager license_manager = LicenseManager.getInstance();

		if ( licenseKey != null && !licenseKey.equals("") ) {
			if ( license_manager.isValidLicense(licenseKey) == false ) {
				addActionError( "com.obrono.plugins.lockpoint.systemadmin.invalidkey", new Object[0] );
			} else {
				// getCurrentLicenseKey maps a missing key to "", so resubmitting the installed key
				// neither restarts nor publishes an event.
				if ( licenseKey.equals(getCurrentLicenseKey()) == false ) {
					license_manager.storeLicense(licenseKey);
					addMessage( "com.obrono.plugins.lockpoint.systemadmin.licenseinstalled", new Object[0] );
					// Runs after storeLicense, so the restart takes place with the new key already
					// stored.
					startupAndShutdown.restart();
					eventManager.publishEvent( new LockpointLicenseEvent(this) );
				}
			}
		}
		loadSettingsAndLicense();
		return SUCCESS;
	}
    
    public String doPluginConfig()
	{
		return installLicenseKey();
	}

    private String saveSettings()
	{
		// The confirmation is queued before the writes; if a setter throws, the exception ends the
		// action instead.
		addMessage( "com.obrono.plugins.lockpoint.systemsettings.settingsupdated", new Object[0] );

		// The saved settings should be saved
		globalSettingsManager.setShowAttachmentOwners( showAttachmentOwners );
		globalSettingsManager.setEnableVisioDocuments( enableVisioDocuments );
		globalSettingsManager.setEnableProjectDocuments( enableProjectDocuments );
		globalSettingsManager.setPermitUploadWithoutLock( permitUploadWithoutLock );

		// Reloading re-reads the values just written, so the form shows what the settings manager
		// now returns.
		return loadSettingsAndLicense();
	}

	public String doPluginSettings()
	{
		return saveSettings();
	}

    public void setStartupAndShutdown(StartupAndShutdown startupAndShutdown)
    {
        this.startupAndShutdown = startupAndShutdown;
    }

    public String getLicenseStatus() { return licenseStatus; }

    public String getExtendedLicenseStatus() { return extendedLicenseStatus; }

    /**
     * True only for a free license whose last check passed. Before any load, licenseOkay defaults
     * to true, so the result then depends on isFreeLicense alone.
     */
    public Boolean getISFLT() { return LicenseManager.getInstance().isFreeLicense() && licenseOkay; }

    public LockpointLicenseData getLockpointLicenseData() { return lockpointLicenseData; }
    
    /**
     * Return the license key currently stored in the database, if any.
     *
     * @return The license key or an blank string.
     */
    public String getCurrentLicenseKey()
    {
        String key;
        LicenseManager license_manager = LicenseManager.getInstance();
        // A null stored key becomes "", so callers can compare with equals without a null check.
        if ( (key = license_manager.getLicenseKey()) == null ) {
            return "";
        }
        return key;
    }

    /**
     * Called by the framework with the license key entered in the form on the Plugin
     * Configuration page.
     * 
     * @param licenseKey String representation of the proffered key
     */
    public void setLicenseKey(String licenseKey)
    {
        this.licenseKey = licenseKey;
    }

    /**
     * The text is resolved through getText when added, so getMessages returns display strings
     * rather than keys.
     */
    private void addMessage(String msg, Object[] args)
	{
		messages.add(getText(msg, args));
	}

    public List getMessages() { return messages; }
	
	public Date getHardExpirationDate() {
		return LicenseManager.getHardExpirationDate();
	}

	public void setShowAttachmentOwners( Boolean showAttachmentOwners ) {
		this.showAttachmentOwners = true;
	}

	public Boolean getShowAttachmentOwners() {
		return showAttachmentOwners;
	}

	public void setEnableVisioDocuments( Boolean enableVisioDocuments ) {
		this.enableVisioDocuments = true;
	}

	public Boolean getEnableVisioDocuments() {
		return enableVisioDocuments;
	}

	public void setEnableProjectDocuments( Boolean enableProjectDocuments ) {
		this.enableProjectDocuments = true;
	}

	public Boolean getEnableProjectDocuments() {
		return enableProjectDocuments;
	}

	public void setPermitUploadWithoutLock( Boolean permitUploadWithoutLock ) {
		this.permitUploadWithoutLock = true;
	}

	public Boolean getPermitUploadWithoutLock() {
		return permitUploadWithoutLock;
	}

	// Get a string representing the license type
	public String getLicenseTypeKey() {
		String ret = "";

		// A free license takes precedence; the license data is consulted only otherwise.
		if ( getISFLT() ) {
			ret = "com.obrono.plugins.lockpoint.systemadmin.freelicense";
		} else {
			LockpointLicenseData ldata = getLockpointLicenseData();

			if ( ldata == null ) {
				ret = "com.obrono.plugins.lockpoint.systemadmin.invalidlicense";
			} else {
				// A licenseType of 1 maps to evaluation and 2 to non-commercial; every other
				// value, including 0, maps to commercial.
				switch ( ldata.licenseType ) {
					case 1:
						ret = "com.obrono.plugins.lockpoint.systemadmin.evaluationlicense";
						break;
					case 2:
						ret = "com.obrono.plugins.lockpoint.systemadmin.noncommerciallicense";
						break;
					default:
						ret = "com.obrono.plugins.lockpoint.systemadmin.commerciallicense";
				}
			}
		}

		return ret;
	}
}
