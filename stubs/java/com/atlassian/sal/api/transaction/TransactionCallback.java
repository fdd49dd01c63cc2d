// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.sal.api.transaction;

/** Work done in a transaction. */
public interface TransactionCallback {
    Object doInTransaction();
}
