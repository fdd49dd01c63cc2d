// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.sal.api.transaction;

/** Runs the callback; the in-memory store needs no real transaction, only one at a time. */
public class TransactionTemplate {
    public synchronized Object execute(TransactionCallback callback) {
        return callback.doInTransaction();
    }
}
