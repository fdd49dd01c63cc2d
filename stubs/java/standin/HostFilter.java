// Stand-in for the host: Confluence can't be had here, so this signs users in as Confluence does.
package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.plugin.servlet.PluginHttpRequestWrapper;
import com.atlassian.user.User;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The stand-in of the host's sign-in: every request signs in with HTTP Basic against the seed's
 * users. The user goes into AuthenticatedUserThreadLocal, and the request and response are handed
 * on wrapped, as Confluence hands them to plugins.
 */
public class HostFilter implements Filter {
    private final UserAccessor userAccessor;

    public HostFilter(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void init(FilterConfig config) {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        User user = signIn(request.getHeader("Authorization"));
        if (user == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        AuthenticatedUserThreadLocal.setUser(user);
        RequestCacheThreadLocal.getRequestCache().put(RequestCacheThreadLocal.CONTEXT_PATH_KEY, request.getContextPath());
        try {
            chain.doFilter(new PluginHttpRequestWrapper(request), new HttpServletResponseWrapper(response));
        } finally {
            AuthenticatedUserThreadLocal.setUser(null);
            RequestCacheThreadLocal.clearRequestCache();
        }
    }

    private User signIn(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic "))
            return null;
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        return colon == -1 ? null : userAccessor.authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
    }
}
