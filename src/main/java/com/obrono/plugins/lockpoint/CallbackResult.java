package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.webdav.WebDavFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What a WebDAV handler step returned inside its transaction, or the exception it stopped with.
 */
public final class CallbackResult {
	private static final Logger log = LoggerFactory.getLogger(CallbackResult.class);

	public Boolean success = false;
	public Exception exception = null;

	public CallbackResult(WebDavFilter filter) {
	}

	/** A template changed on another node. Nothing here caches templates, so nothing is reloaded. */
	public static void onTemplateChanged() {
		log.debug("Template changed on another node; no template cache to refresh");
	}
}
