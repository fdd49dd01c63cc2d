/*
 * Servlet filter that hands WebDAV methods which change attachments to lock-aware handlers.
 * doFilter lets through non-HTTP requests, requests before startup, placeholder paths and requests
 * without a known user. It then resolves the target attachment and any Destination target through
 * WebDavUtil. The HTTP method picks a handler class from typedNames, and a new handler is built by
 * reflection and run through isLocked, a transactional action, applyFilter, a transactional
 * callback and updateWebDavResponse. Requests with no matching method, or whose handler cannot be
 * built, continue down the chain.
 */
package com.obrono.plugins.lockpoint.webdav;

import com.obrono.plugins.lockpoint.AbstractWebDavFilter;
import com.obrono.plugins.lockpoint.IsRequestLockedCallback;
import com.obrono.plugins.lockpoint.AttachmentRequest;
import com.obrono.plugins.lockpoint.CallbackResult;
import com.obrono.plugins.lockpoint.CopyMethodHandler;
import com.obrono.plugins.lockpoint.ExecuteActionCallback;
import com.obrono.plugins.lockpoint.FilterContext;
import com.obrono.plugins.lockpoint.SourceLockMethodHandler;
import com.obrono.plugins.lockpoint.MoveMethodHandler;
import com.obrono.plugins.lockpoint.StartupAndShutdown;
import com.obrono.plugins.lockpoint.TypedName;
import com.obrono.plugins.lockpoint.UnlockMethodHandler;
import com.obrono.plugins.lockpoint.WebDavAuthenticator;
import com.obrono.plugins.lockpoint.WebDavLockChecker;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The setters must be called before the first request reaches doFilter, which uses these fields
 * without null checks.
 */
public class WebDavFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(WebDavFilter.class);
    private WebDavUtil webDavUtil;
    private StartupAndShutdown startupAndShutdown;
    private UserAccessor userAccessor;

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

	public void setStartupAndShutdown(StartupAndShutdown startupAndShutdown) {
		this.startupAndShutdown = startupAndShutdown;
	}

	public void setWebDavUtil(WebDavUtil webDavUtil) {
		this.webDavUtil = webDavUtil;
	}
	
	/**
	 * Nothing is read from the FilterConfig; all setup comes through the setters.
	 */
	public void init(FilterConfig config) {}
	
	public void destroy() {}

	/**
	 * Maps an HTTP method to its handler class, and the first match wins. Several methods share
	 * SourceLockMethodHandler. Methods not listed, such as GET, fall through to chain.doFilter.
	 */
	private TypedName typedNames[] = {
		new TypedName(this, WebDavLockChecker.class,        "LOCK"),
		new TypedName(this, MoveMethodHandler.class,        "MOVE"),
		new TypedName(this, UnlockMethodHandler.class,      "UNLOCK"),
		new TypedName(this, CopyMethodHandler.class,        "COPY"),
		new TypedName(this, SourceLockMethodHandler.class,  "POST"),
        new TypedName(this, SourceLockMethodHandler.class,  "DELETE"),
        new TypedName(this, SourceLockMethodHandler.class,  "MKCOL"),
        new TypedName(this, SourceLockMethodHandler.class,  "PUT"),
        new TypedName(this, SourceLockMethodHandler.class,  "PROPPATCH")
	};

    // extract the (decoded) path of the URI, strip the servlet and context prefixes
    // and split it into a directory path/file name array
	private String[] splitRequestPath(HttpServletRequest req, String uri) {
        // extractUriPath returns null for a URI it cannot parse, and splitRequestPath then returns
        // null too, so callers must allow a null array.
        uri = WebDavUtil.extractUriPath(uri);
		return WebDavUtil.splitRequestPath(req, uri);
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {

		if (!(req instanceof HttpServletRequest)) {
			chain.doFilter(req, resp);
			return;
		}

		// Until startupAndShutdown reports started, every request passes through untouched.
		if (!this.startupAndShutdown.isStarted()) {
			chain.doFilter(req, resp);
			return;
		}

        HttpServletRequest httpServletRequest = (HttpServletRequest)req;
        HttpServletResponse httpServletResponse = (HttpServletResponse)resp;
		
		/* check request URL */
		String[] elements = splitRequestPath(httpServletRequest, httpServletRequest.getRequestURI());
		log.debug("WebDAV method " + httpServletRequest.getMethod() + " for: " + StringUtils.join(elements, "/"));
		// Paths whose first element is placeholder are never handled here.
		if (elements != null && elements.length > 0 && elements[0] != null && elements[0].equals("placeholder")) {
			chain.doFilter(req, resp); return;
		}
        // Requests that do not resolve to an existing user are left to the handling further down
        // the chain.
        String userName = WebDavAuthenticator.authenticate(httpServletRequest);
        User user = userAccessor.getUser(userName);
        if (userName == null || user == null) {
            log.debug("    Unauthenticated user - passing to default handler");
            chain.doFilter(req, resp); return;
        }
        AttachmentRequest destinationSource = null;
		// Null when the path could not be split or does not name an attachment the user may view;
		// with DAV enabled the handler still runs with a null attachment.
		AttachmentRequest attachmentRequest = elements == null ? null : webDavUtil.resolveTarget(user, elements);
        // Read for every method, not only MOVE and COPY; destinationSource stays null when the
        // header is absent, cannot be parsed or does not resolve.
        String destString = httpServletRequest.getHeader("Destination");
        if (destString != null) {
            String[] destElements = splitRequestPath(httpServletRequest, destString);
            if (destElements != null) {
                log.debug("WebDAV destination: " + StringUtils.join(destElements, "/"));
                destinationSource = webDavUtil.resolveTarget(user, destElements);
            }
        }

		// Method names are compared exactly and case-sensitively, and the first matching entry
		// decides the handler, e.g. PUT maps to SourceLockMethodHandler.
		for (TypedName tn : typedNames) {
			if (!httpServletRequest.getMethod().equals(tn.name)) {
				continue;
			}
			AbstractWebDavFilter filter = null;
			try {
				// Each request gets a fresh handler, so no handler state carries over between
				// requests; the class needs a public constructor taking the method name. If that
				// fails, the loop breaks and the request goes down the chain unhandled.
				filter = (AbstractWebDavFilter) tn.type.getConstructor(String.class).newInstance(tn.name);
			} catch (Exception e) {
				log.error("Could not instantiate handler for " + tn.name + ": " + e);
				break;
			}
			filter.setWebDavUtil(webDavUtil);
			// With DAV disabled, only requests aimed at a resolved attachment are handled; the
			// rest fall through to the chain.
			if (!AbstractWebDavFilter.isDavEnabled() && attachmentRequest == null) {
				break;
			}
			// One context object is passed to every handler step below, so each step sees the same
			// request, response, chain, targets and user name.
			FilterContext context = new FilterContext();
			context.request = httpServletRequest;
			context.response = httpServletResponse;
			context.chain = chain;
			context.attachment = attachmentRequest;
			context.userName = userName;
			context.destination = destinationSource;

            // A true from isLocked or from the transactional action ends the request at once
            // without calling the chain; otherwise applyFilter, the second transactional callback
            // and updateWebDavResponse run in that order.
            if (filter.isLocked(context)) { return; }
            if (executeAction(filter, context)) { return; }
			filter.applyFilter(context);
			executeCallback(filter, context);
			filter.updateWebDavResponse(context);
			// A handled method never reaches the chain.doFilter call below.
			return;
		}
		chain.doFilter(req, resp);
		return;
	}

    // the handler steps run inside a transaction
    private Boolean executeAction(final AbstractWebDavFilter filter, final FilterContext context) {
        // The transaction template runs the callback and returns its CallbackResult; an exception
        // captured in the result is rethrown and caught right here, so it is only logged and never
        // reaches doFilter.
        CallbackResult result = (CallbackResult)this.webDavUtil.getTransactionTemplate().execute(new ExecuteActionCallback(this, filter, context));
        try { if (result.exception != null) { throw result.exception; }        }
        catch (Exception e) { log.error("Error propagating exception: " + e);  }
        return result.success;
    }

    private Boolean executeCallback(final AbstractWebDavFilter filter, final FilterContext context) {
        // Same pattern as executeAction, but it runs IsRequestLockedCallback inside the
        // transaction.
        CallbackResult result = (CallbackResult)this.webDavUtil.getTransactionTemplate().execute(new IsRequestLockedCallback(this, filter, context));
        try { if (result.exception != null) { throw result.exception; }        }
        catch (Exception e) { log.error("Error propagating exception: " + e);  }
        return result.success;
    }
};
