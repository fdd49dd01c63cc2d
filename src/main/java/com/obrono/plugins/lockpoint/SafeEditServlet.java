/*
 * Handles GET requests of the form /pageId/fileName/rest by checking the user, page and view
 * permission, then redirecting within the application context to /rest with the original query
 * string. If the attachment is not locked by the current user, the redirect goes to the not-locked
 * action for that page and file instead.
 */
package com.obrono.plugins.lockpoint;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redirects a request for /pageId/fileName/rest to /rest within the
 * application, or to the "not locked" page if the current user no longer
 * holds the lock on the attachment.
 */
public class SafeEditServlet extends HttpServlet {
	private static final Logger logger=LoggerFactory.getLogger(SafeEditServlet.class);

	private PageManager pageManager;
	private PermissionManager permissionManager;

	public void setPageManager (PageManager pageManager)
	{
		this.pageManager=pageManager;
	}

	public void setPermissionManager (PermissionManager permissionManager)
	{
		this.permissionManager=permissionManager;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String urlPath="";
		User user;

		user=AuthenticatedUserThreadLocal.getUser();

		// Anonymous requests get 403 with no redirect.
		if (user == null) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		String path = request.getPathInfo();
		// Empty segments are dropped, so /12//a.doc/x.action gives [12, a.doc, x.action]; a null
		// path gives null.
		String[] pathParts = StringUtils.split(path, '/');

		// If we got an unknown path, 404 it
		if (pathParts == null || pathParts.length < 3) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		String queryString = request.getQueryString();

		Long pageId;
		try {
			pageId = Long.parseLong(pathParts[0]);
		} catch (NumberFormatException e) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		AbstractPage page=pageManager.getAbstractPage(pageId);
		if (page == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// Users without VIEW on the page get 403 before the attachment lock is looked at.
		if (!permissionManager.hasPermission(user, Permission.VIEW, page)) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		String fileName = pathParts[1];
		AttachmentCheckout checkout = new AttachmentCheckout(page, fileName);

		// Everything after the first two segments is kept: for /123/report.docx/pages/view.action
		// with query a=1, urlPath becomes /pages/view.action?a=1.
		String[] newParts = new String[pathParts.length - 2];
		System.arraycopy(pathParts, 2, newParts, 0, pathParts.length - 2);
		urlPath = "/" + StringUtils.join(newParts, "/");
		if (queryString != null) {
			urlPath = urlPath + "?" + queryString;
		}

		// When the lock is gone the rest path and query are discarded; the file name is
		// URL-encoded, or left raw if encoding throws.
		if (!checkout.isCheckedOutByCurrentUser()) {
			logger.debug("The attachment "+fileName+" on page "+pageId+" was no longer locked by the current user.");
			try {
				fileName = URLEncoder.encode(fileName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Effectively impossible, most likely. Just ignore it.
			}
			urlPath = "/lockpoint/notlocked.action?pageId=" + pageId + "&fileName=" + fileName;
		}

		String newLocation = request.getContextPath() + urlPath;
		// encodeRedirectURL lets the container add a session id to the URL when it needs one
		// before redirecting.
		String encodedRedirectUrl = response.encodeRedirectURL(newLocation);

		logger.debug("Forwarding request to "+newLocation+"; encoded as: "+encodedRedirectUrl);
		response.sendRedirect(encodedRedirectUrl);
	}
}
