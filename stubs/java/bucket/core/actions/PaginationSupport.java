// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package bucket.core.actions;

import java.util.Collections;
import java.util.List;

/** Splits a list into pages of a fixed size. */
public class PaginationSupport {
    private final int pageSize;
    private int startIndex;
    private List items = Collections.EMPTY_LIST;

    public PaginationSupport(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setItems(List items) {
        this.items = items == null ? Collections.EMPTY_LIST : items;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    /** The start index, moved back to the last page when it lies past the end. */
    public int getStartIndex() {
        if (startIndex >= items.size())
            return Math.max(0, (items.size() - 1) / pageSize * pageSize);
        return Math.max(0, startIndex);
    }

    public List getPage() {
        int start = getStartIndex();
        return items.subList(start, Math.min(start + pageSize, items.size()));
    }

    /** -1 when this is the last page. */
    public int getNextStartIndex() {
        int next = getStartIndex() + pageSize;
        return next < items.size() ? next : -1;
    }

    /** -1 when this is the first page. */
    public int getPreviousStartIndex() {
        return getStartIndex() == 0 ? -1 : Math.max(0, getStartIndex() - pageSize);
    }
}
