// Stand-in for the host: Confluence can't be had here, so this runs the plugin's actions as WebWork does.
package standin;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.json.jsonator.Jsonator;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.pages.actions.beans.BootstrapAware;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs the action that the descriptor declares for a *.action path: request parameters go through
 * the setters, pageId and key give the page and the space, isPermitted() must pass (403 otherwise),
 * then validate() (but for doDefault) and the declared method, and then the declared result: a
 * Velocity view, a redirect with ${...} filled from the action's getters, or the JSON of a
 * Beanable's bean. Errors after validate() give the input result, as WebWork's workflow does.
 */
public class ActionServlet extends HttpServlet {
    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{([^}]+)\\}");
    private final PluginLoader plugin;
    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    private final PermissionManager permissionManager;
    private final Jsonator jsonator;

    public ActionServlet(PluginLoader plugin, PageManager pageManager, SpaceManager spaceManager, PermissionManager permissionManager, Jsonator jsonator) {
        this.plugin = plugin;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.permissionManager = permissionManager;
        this.jsonator = jsonator;
    }

    protected void service(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        PluginLoader.ActionConfig config = plugin.actions.get(req.getServletPath());
        if (config == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (req.getServletPath().startsWith("/admin/") && !permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        HttpServletRequest request = req;
        if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data"))
            request = new MultiPartRequestWrapper(req, System.getProperty("java.io.tmpdir"), 10 * 1024 * 1024);
        ServletActionContext.setRequest(request);
        ServletActionContext.setResponse(response);
        try {
            ConfluenceActionSupport action = (ConfluenceActionSupport) plugin.create(config.className);
            int refused = prepare(action, request);
            if (refused != 0) {
                response.sendError(refused);
                return;
            }
            String resultName = null;
            if (!"doDefault".equals(config.method)) {
                action.validate();
                if (action.hasActionErrors())
                    resultName = ConfluenceActionSupport.INPUT;
            }
            if (resultName == null)
                resultName = (String) action.getClass().getMethod(config.method).invoke(action);
            String[] result = config.results.get(resultName);
            if (result == null)
                throw new ServletException("No result " + resultName + " for " + req.getServletPath());
            respond(action, result[0], result[1], request, response);
        } catch (InvocationTargetException e) {
            throw new ServletException(e.getCause());
        } catch (ServletException | IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            ServletActionContext.setRequest(null);
            ServletActionContext.setResponse(null);
        }
    }

    /** Sets parameters, request, page and space; answers the status that refuses the request, or 0. */
    private int prepare(ConfluenceActionSupport action, HttpServletRequest request) throws Exception {
        for (Enumeration names = request.getParameterNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            setParameter(action, name, request.getParameterValues(name));
        }
        if (action instanceof ServletRequestAware)
            ((ServletRequestAware) action).setServletRequest(request);
        if (action instanceof PageAware) {
            PageAware pageAware = (PageAware) action;
            AbstractPage page = request.getParameter("pageId") == null ? null : pageManager.getAbstractPage(Long.parseLong(request.getParameter("pageId")));
            if (page == null && pageAware.isPageRequired())
                return HttpServletResponse.SC_NOT_FOUND;
            if (page != null && pageAware.isViewPermissionRequired() && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, page))
                return HttpServletResponse.SC_FORBIDDEN;
            pageAware.setPage(page);
        }
        if (action instanceof SpaceAware) {
            SpaceAware spaceAware = (SpaceAware) action;
            Space space = spaceManager.getSpace(request.getParameter("key"));
            if (space == null && spaceAware.isSpaceRequired())
                return HttpServletResponse.SC_NOT_FOUND;
            if (space != null && spaceAware.isViewPermissionRequired() && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, space))
                return HttpServletResponse.SC_FORBIDDEN;
            spaceAware.setSpace(space);
        }
        if (action instanceof BootstrapAware)
            ((BootstrapAware) action).bootstrap();
        return action.isPermitted() ? 0 : HttpServletResponse.SC_FORBIDDEN;
    }

    /**
     * Only setters taking String, boolean, Boolean, int, long or List get a value: the first
     * parameter value, or all of them for List. A dotted name such as a.b finds no setter and is
     * skipped. WebWork, by contrast, sets parameters through OGNL, which follows dotted names and
     * converts further types.
     */
    private static void setParameter(Object action, String name, String[] values) throws Exception {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : action.getClass().getMethods()) {
            if (!method.getName().equals(setter) || method.getParameterTypes().length != 1)
                continue;
            Class type = method.getParameterTypes()[0];
            Object value;
            if (type == String.class)
                value = values[0];
            else if (type == boolean.class || type == Boolean.class)
                value = Boolean.valueOf(values[0]);
            else if (type == int.class)
                value = Integer.valueOf(values[0]);
            else if (type == long.class)
                value = Long.valueOf(values[0]);
            else if (type == java.util.List.class)
                value = Arrays.asList(values);
            else
                continue;
            method.invoke(action, value);
            return;
        }
    }

    private void respond(Object action, String type, String location, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if ("redirect".equals(type)) {
            String target = fill(location, action);
            response.sendRedirect(target.startsWith("/") ? request.getContextPath() + target : target);
        } else if ("json".equals(type)) {
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(jsonator.convert(((Beanable) action).getBean()).serialize());
        } else {
            Map<String, Object> context = new HashMap<String, Object>(plugin.velocityContextItems);
            context.put("action", action);
            context.put("req", request);
            context.put("generalUtil", new GeneralUtil());
            context.put("webInterfaceManager", new WebInterface(plugin, request));
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(VelocityUtils.getRenderedTemplate(location, context));
        }
    }

    /** Fills each ${a.b} with getA().getB() of the action, again while the result holds more. */
    static String fill(String text, Object action) throws Exception {
        // At most five rounds are filled, so text whose values keep yielding ${...} comes back
        // with those still in it. Each expression here is only a chain of getters, whereas WebWork
        // evaluates a redirect location with OGNL.
        for (int round = 0; round < 5; ++round) {
            Matcher matcher = EXPRESSION.matcher(text);
            if (!matcher.find())
                break;
            StringBuffer filled = new StringBuffer();
            do {
                Object value = action;
                for (String property : matcher.group(1).split("\\."))
                    value = value == null ? null : value.getClass().getMethod("get" + Character.toUpperCase(property.charAt(0)) + property.substring(1)).invoke(value);
                matcher.appendReplacement(filled, Matcher.quoteReplacement(String.valueOf(value)));
            } while (matcher.find());
            text = matcher.appendTail(filled).toString();
        }
        return text;
    }
}
