// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.bonnie;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.PageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.RAMDirectory;

/**
 * Runs a Lucene query against an index of the store's attachments, built fresh for each search:
 * field handle holds the attachment's handle, and Gliffy diagrams carry Gliffy's document flag.
 * Returns the handles of the hits.
 */
public class Searcher {
    public static final String GLIFFY_CONTENT_TYPE = "application/gliffy+json";
    private final PageManager pageManager;

    public Searcher(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public List search(Query query) {
        try {
            RAMDirectory directory = new RAMDirectory();
            IndexWriter writer = new IndexWriter(directory, new WhitespaceAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
            for (ContentEntityObject content : pageManager.getAllContent()) {
                for (Attachment attachment : content.getAttachments()) {
                    Document document = new Document();
                    document.add(new Field("handle", "com.atlassian.confluence.pages.Attachment-" + attachment.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
                    if (GLIFFY_CONTENT_TYPE.equals(attachment.getContentType()))
                        document.add(new Field("com.gliffy.core.integration.confluence.isGliffyDoc", "true", Field.Store.NO, Field.Index.NOT_ANALYZED));
                    writer.addDocument(document);
                }
            }
            writer.close();
            IndexSearcher searcher = new IndexSearcher(directory, true);
            List handles = new ArrayList();
            for (ScoreDoc hit : searcher.search(query, 1000).scoreDocs)
                handles.add(searcher.doc(hit.doc).get("handle"));
            searcher.close();
            return handles;
        } catch (IOException e) {
            throw new IllegalStateException("Search failed", e);
        }
    }
}
