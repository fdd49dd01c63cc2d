package com.obrono.plugins.lockpoint;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One WebDAV request as WebDavFilter hands it to a handler: the attachment it names, the
 * attachment its Destination header names (both null when they resolve to none) and the user.
 */
public final class FilterContext {
	public HttpServletRequest request;
	public HttpServletResponse response;
	public FilterChain chain;
	public AttachmentRequest attachment;
	public String userName;
	public AttachmentRequest destination;
}
