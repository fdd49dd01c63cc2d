// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

import java.util.Calendar;

/** A blog post, posted on a day. */
public class BlogPost extends AbstractPage {
    private final Calendar postingDate;

    public BlogPost(long id, Space space, String title, Calendar postingDate) {
        super(id, space, title);
        this.postingDate = postingDate;
    }

    public Calendar getPostingDate() {
        return postingDate;
    }
}
