/*
 * Web-item condition for a Gliffy link on an attachment. It shows the link only when the Gliffy
 * plugin is enabled, the search index marks the attachment as a Gliffy document, and, for
 * attachments on pages, the current user holds the checkout. The cheap checks run before the
 * search, and the lock lookup comes last.
 */
package com.obrono.plugins.lockpoint.conditions;

import com.obrono.plugins.lockpoint.AttachmentCheckout;
import com.obrono.plugins.lockpoint.xrefs.PluginXrefManager;
import com.atlassian.bonnie.Searcher;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.plugin.web.Condition;
import com.atlassian.spring.container.ContainerManager;

import java.util.List;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

public class ConditionCanAccessGliffyLink implements Condition {
    /**
     * Set through setPluginXrefManager; shouldDisplay uses it first, so it must be injected before
     * use.
     */
    private PluginXrefManager pm;
    
    public void init(Map map) {
    }
 
    public void setPluginXrefManager(PluginXrefManager pm) {
        this.pm = pm;
    }
    
    public boolean shouldDisplay(Map map) {
        if (!pm.isEnabled("com.gliffy.integration.confluence")) {
            // cheap check before searching
            return false;
        }
    
        // Looked up from the container on every call, not injected.
        Searcher searcher = (Searcher)ContainerManager.getComponent("searcher");
        
        // Read straight from the map; a context without an attachment hides the link.
        Attachment attachment = (Attachment)map.get("attachment");
        if (attachment == null) return false;
        String fileName = attachment.getFileName();
    
        // Both clauses are MUST, so a hit needs the Gliffy flag and this attachment's handle. For
        // an attachment with id 42, the handle term is
        // "com.atlassian.confluence.pages.Attachment-42".
        BooleanQuery query = new BooleanQuery();
        
        query.add(new TermQuery(new Term("com.gliffy.core.integration.confluence.isGliffyDoc", "true")),
                BooleanClause.Occur.MUST);
        query.add(new TermQuery(new Term("handle", "com.atlassian.confluence.pages.Attachment-" + attachment.getId())),
                BooleanClause.Occur.MUST);
        List result = searcher.search(query);
    
        // No index hit means the attachment is not treated as a Gliffy document, so the link is
        // hidden.
        if (result.size() <= 0)
            return false;
    
        // The attachment is read again through the web-interface context for the lock check.
        DefaultWebInterfaceContext ctx = new DefaultWebInterfaceContext(map);
        Attachment contextAttachment = ctx.getAttachment();
        ContentEntityObject ceo = contextAttachment.getContent();

        // Content that is not a page has no lock management, so the link shows without a checkout
        // test.
        if (!(ceo instanceof AbstractPage))
            return true;

        AttachmentCheckout acc = new AttachmentCheckout(ceo, contextAttachment.getFileName());
    
        return acc.isCheckedOutByCurrentUser();
    }
}
