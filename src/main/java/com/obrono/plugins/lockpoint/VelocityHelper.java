package com.obrono.plugins.lockpoint;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.util.RequestCacheThreadLocal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Velocity context item "lockpointHelper".
 */
public class VelocityHelper {
	/** Where SafeEditServlet is served. */
	public static final String SAFE_EDIT_PATH = "/plugins/servlet/lockpoint-safeedit";

	/**
	 * Routes an edit URL through SafeEditServlet, which lets the holder of the lock through. With
	 * context path /ctx, "/ctx/display/x?v=1" for page 42 and "a b.doc" becomes
	 * "/ctx/plugins/servlet/lockpoint-safeedit/42/a%20b.doc/display/x?v=1". A URL that does not
	 * begin with the context path, such as a web-item link that the host puts it in front of,
	 * gets none: "/display/x" becomes "/plugins/servlet/lockpoint-safeedit/42/a%20b.doc/display/x".
	 */
	public static String addSafeEditPrefix(String url, AbstractPage page, String fileName) {
		String contextPath = RequestCacheThreadLocal.getContextPath();
		if (contextPath == null)
			contextPath = "";
		boolean prefixed = url.startsWith(contextPath);
		String path = prefixed ? url.substring(contextPath.length()) : url;
		try {
			fileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always there
		}
		return (prefixed ? contextPath : "") + SAFE_EDIT_PATH + "/" + page.getId() + "/" + fileName + path;
	}
}
