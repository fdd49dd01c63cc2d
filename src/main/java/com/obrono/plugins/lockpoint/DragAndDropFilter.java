package com.obrono.plugins.lockpoint;

import com.atlassian.confluence.json.json.JsonObject;
import com.atlassian.confluence.json.jsonator.Jsonator;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.spring.container.ContainerManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rejects drag-and-drop attachment uploads to a page when the attachment's checkout state reports an error,
 * answering with a 403 and a JSON list of action errors.
 */
public class DragAndDropFilter implements Filter {
	private static final Logger logger = LoggerFactory.getLogger(DragAndDropFilter.class);
	private PageManager pageManager;
	
    public void init(FilterConfig filterConfig) { }
    public void destroy() { }

	/**
	 * Uploads are checked only when the request is an HttpServletRequestWrapper without a
	 * draftType parameter. All other requests pass straight through.
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		String fileName = servletRequest.getParameter("filename");
		String draftType = servletRequest.getParameter("draftType");

		// only wrapped requests without a draft type are checked against attachment locks
		if ((servletRequest instanceof HttpServletRequestWrapper) && draftType == null) {
			// pageId must be present and numeric here; otherwise parseLong throws
			// NumberFormatException.
			Long pageId = Long.parseLong(servletRequest.getParameter("pageId"));
			AbstractPage pageObject = pageManager.getAbstractPage(pageId);
			
			// The checkout is built for the target page and file name. A non-null error message
			// means the file is locked against this upload.
			AttachmentCheckout attachmentCheckout = new AttachmentCheckout(pageObject, fileName);
			String errorMessage = attachmentCheckout.getCheckoutErrorMessage();
			if (errorMessage != null) {
				logger.debug("Prevented upload of file " + fileName + " to page " + pageId + ": " + errorMessage);
				// The chain is not called, so the upload never reaches Confluence.
				writeErrorResponse(servletResponse, errorMessage);
				return;
			}
			
			// no checkout error: let the upload through
			filterChain.doFilter(servletRequest, servletResponse);
		} else {
			filterChain.doFilter(servletRequest, servletResponse);
		}
	}

	/* Sends a 403 response whose body is a JSON object listing the error message as an action error.
	 */
	private static void writeErrorResponse(ServletResponse servletResponse, String errorMessage) throws IOException {
		// The body is a JSON object whose "actionErrors" holds the single message. The writer is
		// closed, so nothing more can be written.
		Jsonator jsonator = (Jsonator)ContainerManager.getComponent("jsonator");
	    List messages = new LinkedList();
	    messages.add(errorMessage);
	    JsonObject jsonObject = new JsonObject();
	    jsonObject.setProperty("actionErrors", jsonator.convert(messages));
	    String jsonValue = jsonObject.serialize();
	    ((HttpServletResponseWrapper)servletResponse).setStatus(HttpServletResponse.SC_FORBIDDEN);
	    servletResponse.setContentType("text/javascript");
	    PrintWriter writer = servletResponse.getWriter();
	    writer.print(jsonValue);
	    writer.flush();
	    writer.close();
	}
	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}
}
