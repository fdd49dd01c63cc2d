// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/** The content store: pages, blog posts and drafts by id. */
public class PageManager {
    /**
     * Content lives only in this map and is lost on restart, with ids counted from 1001 by the
     * counter below, which attachments share; Confluence keeps content in its database.
     */
    private final Map<Long, ContentEntityObject> content = new ConcurrentSkipListMap<Long, ContentEntityObject>();
    private final AtomicLong ids = new AtomicLong(1000);

    public long nextId() {
        return ids.incrementAndGet();
    }

    public <T extends ContentEntityObject> T addContent(T entity) {
        content.put(entity.getId(), entity);
        return entity;
    }

    public Collection<ContentEntityObject> getAllContent() {
        return content.values();
    }

    public ContentEntityObject getById(long id) {
        return content.get(id);
    }

    public AbstractPage getAbstractPage(long id) {
        ContentEntityObject entity = content.get(id);
        return entity instanceof AbstractPage ? (AbstractPage) entity : null;
    }

    public Page getPage(String spaceKey, String title) {
        for (ContentEntityObject entity : content.values())
            if (entity instanceof Page && !entity.isDeleted() && ((Page) entity).getSpaceKey().equals(spaceKey) && ((Page) entity).getTitle().equals(title))
                return (Page) entity;
        return null;
    }

    public BlogPost getBlogPost(String spaceKey, String title, Calendar day) {
        for (ContentEntityObject entity : content.values()) {
            if (!(entity instanceof BlogPost) || entity.isDeleted())
                continue;
            BlogPost post = (BlogPost) entity;
            Calendar posted = post.getPostingDate();
            if (post.getSpaceKey().equals(spaceKey) && post.getTitle().equals(title) && day != null
                    && posted.get(Calendar.YEAR) == day.get(Calendar.YEAR) && posted.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR))
                return post;
        }
        return null;
    }

    public List getPages(Space space, boolean currentOnly) {
        return find(Page.class, space, currentOnly);
    }

    public List getBlogPosts(Space space, boolean currentOnly) {
        return find(BlogPost.class, space, currentOnly);
    }

    private List find(Class type, Space space, boolean currentOnly) {
        List found = new ArrayList();
        for (ContentEntityObject entity : content.values())
            if (type.isInstance(entity) && ((AbstractPage) entity).getSpaceKey().equals(space.getKey()) && !(currentOnly && entity.isDeleted()))
                found.add(entity);
        return found;
    }
}
