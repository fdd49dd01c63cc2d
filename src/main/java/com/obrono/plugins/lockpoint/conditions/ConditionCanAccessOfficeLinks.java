/*
 * Decides whether the Office editing links appear for an attachment. The Office connector plugin
 * must be enabled. The attachment's extension or content type must be in the Word, Excel or
 * PowerPoint sets, or in the Visio or Project sets when global settings enable them. On a page,
 * the file must be unlocked or locked by the current user. init copies the name arrays into hash
 * sets, and shouldDisplay looks values up in those sets.
 */
package com.obrono.plugins.lockpoint.conditions;

import com.obrono.plugins.lockpoint.ObronoGlobalSettingsManager;
import com.obrono.plugins.lockpoint.AttachmentCheckout;
import com.obrono.plugins.lockpoint.xrefs.PluginXrefManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.plugin.web.Condition;

import java.util.HashSet;
import java.util.Map;

public class ConditionCanAccessOfficeLinks implements Condition {
    private PluginXrefManager pm;
    private ObronoGlobalSettingsManager settingsManager;

    /**
     * Filled only by init; until init runs, every lookup misses and the links are hidden.
     */
    private HashSet wordExtensions = new HashSet();
    private HashSet visioExtensions = new HashSet();
    private HashSet projectExtensions = new HashSet();

    /**
     * Covers the Excel and PowerPoint extensions too, not just Word. Lookups are exact, so a value
     * with a different case or a leading dot does not match.
     */
    private String[] wordExtensionNames = new String[] {
        "doc", "dot",
        "docx", "dotx",
        "xls", "xlt",
        "xlsx", "xltx",
        "xlsm",
        "ppt", "pot",
        "pptx", "ppsx", "potx",
        "pptm"
    };

    /**
     * Consulted only when the Visio setting is on.
     */
    private String[] visioExtensionNames = new String[] {
        "vsd", "vss",
        "vst",
        "vdx", "vsx",
        "vtx"
    };

    /**
     * Consulted only when the Project setting is on.
     */
    private String[] projectExtensionNames = new String[] {
        "mpp", "mpt",
        "mpd", "mpx"
    };

    /**
     * Content-type sets, gated by the same settings as the extension sets.
     */
    private HashSet wordMimeTypes = new HashSet();
    private HashSet visioMimeTypes = new HashSet();
    private HashSet projectMimeTypes = new HashSet();

    /**
     * Content types are matched exactly as written.
     */
    private String[] wordMimeTypeNames = new String[] {
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.template",
        "application/vnd.ms-word.document.macroEnabled.12",
        "application/vnd.ms-word.template.macroEnabled.12",
        "application/excel",
        "application/x-excel",
        "application/x-msexcel",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.template",
        "application/vnd.ms-excel.sheet.macroEnabled.12",
        "application/vnd.ms-excel.template.macroEnabled.12",
        "application/powerpoint",
        "application/mspowerpoint",
        "application/x-mspowerpoint",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
        "application/vnd.openxmlformats-officedocument.presentationml.template",
        "application/vnd.ms-powerpoint.template.macroEnabled.12",
        "application/vnd.ms-powerpoint.addin.macroEnabled.12",
        "application/vnd.ms-powerpoint.slideshow.macroEnabled.12",
        "application/vnd.ms-powerpoint.presentation.macroEnabled.12"
    };

    private String[] visioMimeTypeNames = new String[] {
        "application/visio",
        "application/x-visio",
        "application/vnd.visio",
        "application/visio.drawing",
        "application/vsd",
        "application/x-vsd",
        "image/x-vsd"
    };

    private String[] projectMimeTypeNames = new String[] {
        "application/vnd.ms-project",
        "application/msproj",
        "application/msproject",
        "application/x-msproject",
        "application/x-ms-project",
        "application/x-dos_ms_project",
        "application/mpp"
    };

    /**
     * The map is not used; because the targets are sets, calling init again adds no duplicates.
     */
    public void init(Map map) {
            for (String extension : wordExtensionNames) {
            wordExtensions.add(extension);
            }

        for (String extension : visioExtensionNames) {
            visioExtensions.add(extension);
        }

        for (String extension : projectExtensionNames) {
            projectExtensions.add(extension);
            }

        for (String mimeType : wordMimeTypeNames) {
            this.wordMimeTypes.add(mimeType);
        }

        for (String mimeType : visioMimeTypeNames) {
            visioMimeTypes.add(mimeType);
        }

        for (String mimeType : projectMimeTypeNames) {
            projectMimeTypes.add(mimeType);
        }
    }
     
    public void setObronoGlobalSettingsManager(ObronoGlobalSettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }
    
    public void setPluginXrefManager(PluginXrefManager pm) {
        this.pm = pm;
    }
    
    public boolean shouldDisplay(Map map) {
        // The plugin check is the cheapest test, so it runs before any attachment or settings
        // lookup.
        if (!pm.isEnabled("com.atlassian.confluence.extra.officeconnector")) {
            return false;
        }
        
        Attachment attachment = (Attachment)map.get("attachment");
        if (attachment == null) {
            // no attachment in context
            return false;
        }
        
        String mime = attachment.getContentType();
        
        String extension = attachment.getFileExtension();
        
        // These two settings gate the Visio and Project sets; the Word set always applies.
        Boolean visio = settingsManager.getEnableVisioDocuments();
        Boolean project = settingsManager.getEnableProjectDocuments();
        // For "plan.vsd" with the Visio setting off, only the Word set is tried, so the extension
        // does not match; with the setting on, it matches.
        Boolean extensionMatch = (this.wordExtensions.contains(extension) ||
                                  (visio && this.visioExtensions.contains(extension)) ||
                                  (project && this.projectExtensions.contains(extension)));
        Boolean mimeMatch = (this.wordMimeTypes.contains(mime) ||
                             (visio && this.visioMimeTypes.contains(mime)) ||
                             (project && this.projectMimeTypes.contains(mime)));
        // Either test is enough. A file named "notes.bin" with content type "application/msword"
        // passes on its content type alone.
        if (!extensionMatch && !mimeMatch) {
            return false;
        }
        
        // The lock check reads the attachment through the web-interface context, not from the map
        // lookup used above.
        DefaultWebInterfaceContext ctx = new DefaultWebInterfaceContext(map);
        Attachment contextAttachment = ctx.getAttachment();
        ContentEntityObject ceo = contextAttachment.getContent();
        
        // Unlike the lock-link condition, attachments on non-page content hide these links.
        if (!(ceo instanceof AbstractPage))
            return false; // no office links for non-pages
    
        AttachmentCheckout acc = new AttachmentCheckout(ceo, contextAttachment.getFileName());

        // Allowed when checked out by the current user or not checked out at all
        if (acc.isCheckedOutByCurrentUser() || !acc.isCheckedOut()) {
            return true;
        }
        
        return false;
    }
}
