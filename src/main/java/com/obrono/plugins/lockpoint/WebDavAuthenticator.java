package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.webdav.FilterSession;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.SeraphUtils;
import com.atlassian.seraph.config.SecurityConfig;
import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebDavAuthenticator {
	private static final Logger logger=LoggerFactory.getLogger(WebDavAuthenticator.class);
	
	/**
	 * Parse HTTP basic authentication header:
	 * @param req http request
	 * @return array listing user and pass, or null if the header is not present or unparsable
	 */
	private static String[] parseBasicAuth (HttpServletRequest req)
	{
		try {
			String auth = req.getHeader("Authorization");
			if (auth == null) {
				return null;
			}

			final String parts[];
			auth = auth.trim();
			// Expects "Basic <base64>"; the scheme word is not checked. A header with a single
			// token makes parts[1] throw, which the catch turns into null.
			parts = auth.split(" ");

			if ((parts == null) ||
					StringUtils.isEmpty(parts[0]) ||
					StringUtils.isEmpty(parts[1])) {
				return null;
			}

			byte bauth[] = Base64.decodeBase64(parts[1].getBytes("UTF-8"));

			if (bauth == null) {
				return null;
			}

			final String decodedCredentials = new String(bauth, "UTF-8");
			final int p = decodedCredentials.indexOf(':');
			// Without a colon, indexOf gives -1 and substring throws, so the catch returns null.
			// Only the first colon splits, so a password may contain colons.
			final String user = decodedCredentials.substring(0, p);

			if (p >= decodedCredentials.length()) {
				return null;
			}

			final String pass = decodedCredentials.substring(p + 1);

			if (StringUtils.isEmpty(user) || StringUtils.isEmpty(pass)) {
				return null;
			}

			logger.debug("Found base64 authentication header for user="+user);
			return new String[] {user, pass};
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Finds the user of the request, from the session, from Confluence or from
	 * HTTP basic authentication, and remembers it in the session.
	 * 
	 * @param request http request
	 * @return the user name, or null if the request is not authenticated
	 */
	public static String authenticate(HttpServletRequest request)
	{
		FilterSession session=null;
		final String[] basicAuth;

		// The session is checked first so a user authenticated once is not checked again;
		// getSession creates a session when none exists.
		Object sessionAttr=request.getSession().getAttribute("com.obrono.plugins.lockpoint.webdav");

		// First, we try to fetch the session
		if ((sessionAttr != null) && (sessionAttr instanceof FilterSession)) {
			session=(FilterSession) sessionAttr;
		} else {
			final String forcedUser;

			// Is this the Atlassian session?
			if ((forcedUser=AuthenticatedUserThreadLocal.getUsername()) != null) {
				session=new FilterSession(forcedUser);
			} 
			// Otherwise try basic authentication through Seraph.
			else {
				final SecurityConfig seraphConfig;

				basicAuth=parseBasicAuth(request);
				// Basic credentials are tried only when Seraph configuration is available. A
				// failed or throwing login leaves the request unauthenticated.
				if (((seraphConfig=SeraphUtils.getConfig(request)) != null) &&
						(basicAuth != null)){
					final String user=basicAuth[0];
					final String pass=basicAuth[1];

					logger.debug("Trying seraph authentication with user="+user);
					try {
						if (seraphConfig.getAuthenticator().login(
								ServletActionContext.getRequest(),
								ServletActionContext.getResponse(),
								user, pass)){
							session=new FilterSession(user);
							logger.debug("Created new session with Seraph authenticator for "+user);
						}
					} catch (Exception e) {
						session=null;
					}
				}
			}
		}

		if (session != null) {
			// Stored on every success, including when the session object was already present.
			request.getSession().setAttribute("com.obrono.plugins.lockpoint.webdav", session);
			return session.getUserName();
		} else {
			return null;
		}
	}
}
