package com.obrono.plugins.lockpoint;

import java.util.Collection;
import java.util.Map;

/**
 * The data that gets serialized and sent back to the browser.
 * 
 * AjaxResponse is meant to be a mere structured container
 * for serialization; fill it by setting its public fields.
 * 
 */
public class AjaxResponse {

    /**
     * Both fields stay null until doAjaxHelper fills them. The getters expose them for
     * serialization.
     */
    public Collection attachments;
    public Map i18n;
    
    public AjaxResponse() {
        
    }
    
    public Collection getAttachments() {
        return attachments;
    }
    
    public Map getI18n() {
        return i18n;
    }
    
}
