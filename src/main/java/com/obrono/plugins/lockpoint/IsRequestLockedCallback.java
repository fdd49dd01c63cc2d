/*
 * Runs the action's isRequestLocked check for the given context inside a transaction and packs the
 * outcome into a CallbackResult tied to the filter, so checked exceptions come back as data
 * instead of being thrown.
 */
package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.webdav.WebDavFilter;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Transaction callback that runs the action's isRequestLocked check
 * and captures its result or exception.
 */
public final class IsRequestLockedCallback implements TransactionCallback
{
	private AbstractWebDavFilter action;
	private FilterContext context;
	private WebDavFilter filter;

	public IsRequestLockedCallback (WebDavFilter filter, AbstractWebDavFilter action, FilterContext context) {
		this.filter=filter;
		this.action=action;
		this.context=context;
	}

	@SuppressWarnings("unused")
	private CallbackResult execute()
	{
		CallbackResult rc = new CallbackResult(filter);
		rc.success=false;
		rc.exception=null;

		// Only IOException and ServletException are caught; success stays false when either is
		// stored, and runtime exceptions propagate to the transaction caller.
		try {
			rc.success=action.isRequestLocked(context);
		} catch (IOException ioe) {
			rc.exception=ioe;
		} catch (ServletException se) {
			rc.exception=se;
		}
		return rc;
	}

	public final Object doInTransaction() {
		return execute();
	}
}
