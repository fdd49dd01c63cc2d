/*
 * Runs one handler's executeAction step inside a SAL transaction and hands back a CallbackResult:
 * success carries the step's answer, and exception carries an IOException or ServletException the
 * step threw.
 */
package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.webdav.WebDavFilter;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Transaction callback that runs the handler's executeAction step and captures its result or
 * exception.
 */
public final class ExecuteActionCallback implements TransactionCallback
{
	private final WebDavFilter filter;
	private final AbstractWebDavFilter action;
	private final FilterContext context;

	public ExecuteActionCallback(WebDavFilter filter, AbstractWebDavFilter action, FilterContext context) {
		this.filter = filter;
		this.action = action;
		this.context = context;
	}

	public final Object doInTransaction() {
		CallbackResult result = new CallbackResult(filter);
		try {
			// doInTransaction declares no checked exceptions, so these two are stored instead.
			// After one, success keeps its false default. Runtime exceptions still escape.
			result.success = action.executeAction(context);
		} catch (IOException | ServletException e) {
			result.exception = e;
		}
		return result;
	}
}
