/*
 * Keeps the plugin's global settings as one GlobalPluginData object, stored in Bandana's global
 * context and mirrored in a cache under the key "globalSettings". Each getter and setter first
 * calls refreshSettings, which takes the cached copy if present, or else loads from Bandana and
 * primes the cache. Setters then write the whole object back to both Bandana and the cache, and
 * all calls share the pluginData field as the working copy.
 */
package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.model.GlobalPluginData;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObronoGlobalSettingsManager {
    
    private static final Logger log = LoggerFactory.getLogger(ObronoGlobalSettingsManager.class);

    private Cache cache;
    
    private GlobalPluginData pluginData;
        
    public void setCacheManager(CacheManager cacheManager) {
        // The cache manager must be injected before any getter or setter runs, since each of them
        // reads this cache.
        cache = cacheManager.getCache("com.obrono.plugins.lockpoint:globalsettingscache");
    }
    
    private ObronoBandanaManager bandanaManager;
    
    public void setObronoBandanaManager(ObronoBandanaManager obronoBandanaManager) {
        bandanaManager = obronoBandanaManager;
    }
    
    private void loadSettings() {
        String key = "com.obrono.plugins.lockpoint.GlobalPluginData";
        // A null space makes ObronoBandanaManager use the global context; get throws a
        // RuntimeException if the stored value deserializes to another class.
        pluginData = (GlobalPluginData) bandanaManager.get(null, key, GlobalPluginData.class);
        // With nothing stored yet, a fresh GlobalPluginData supplies the defaults; they reach
        // Bandana only when a setter saves.
        if (pluginData == null) {
            pluginData = new GlobalPluginData();
        }
    }
    
    private synchronized void refreshSettings() {
        Object objData = cache.get("globalSettings");
        
        // A value of any other type under the key is ignored and replaced by a reload from
        // Bandana.
        if ((objData != null) && (objData instanceof GlobalPluginData)) {
            pluginData = (GlobalPluginData) objData;
            return;
        }
        
        loadSettings();
        cache.put("globalSettings", pluginData);
    }
    
    private void saveSettings() {
        bandanaManager.set(
                null,
                "com.obrono.plugins.lockpoint.GlobalPluginData",
                GlobalPluginData.class,
                pluginData);
        // Updating the cache after the Bandana write makes later refreshes return these values
        // rather than the earlier cached object.
        cache.put("globalSettings", pluginData);
    }
    
    public final Boolean getShowAttachmentOwners() {
        // Refreshing before the read picks up values saved to the cache since the last call.
        refreshSettings();
        return pluginData.getShowAttachmentOwners();
    }
    
    /**
     * Each setter refreshes, changes one field, then saves the whole object, holding the manager's
     * lock so that no other setter's refresh comes between. The other fields keep the values from
     * the latest cached copy.
     */
    public synchronized void setShowAttachmentOwners(Boolean showAttachmentOwners) {
        refreshSettings();
        pluginData.setShowAttachmentOwners(showAttachmentOwners);
        saveSettings();
    }
    
    public final Boolean getEnableVisioDocuments() {
        refreshSettings();
        return pluginData.getEnableVisioDocuments();
    }
    
    public synchronized void setEnableVisioDocuments(Boolean showAttachmentOwners) {
        refreshSettings();
        pluginData.setEnableVisioDocuments(showAttachmentOwners);
        saveSettings();
    }
    
    public final Boolean getEnableProjectDocuments() {
        refreshSettings();
        return pluginData.getEnableProjectDocuments();
    }
    
    public synchronized void setEnableProjectDocuments(Boolean showAttachmentOwners) {
        refreshSettings();
        pluginData.setEnableProjectDocuments(showAttachmentOwners);
        saveSettings();
    }
    
    public final Boolean getPermitUploadWithoutLock() {
        refreshSettings();
        return pluginData.getPermitUploadWithoutLock();
    }
    
    public synchronized void setPermitUploadWithoutLock(Boolean showAttachmentOwners) {
        refreshSettings();
        pluginData.setPermitUploadWithoutLock(showAttachmentOwners);
        saveSettings();
    }
    
}
