// Stand-in for the host: Confluence can't be had here, so these are the parts of it the plugin meets.
package standin;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.manager.DefaultPluginManager;
import com.atlassian.user.User;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quartz.Job;
import org.quartz.JobExecutionException;

/** The host's drag-and-drop upload, its plugin admin and its scheduled jobs. */
public class HostServlets {
    /** POST /plugins/drag-and-drop/upload.action?pageId=..&filename=.. with the file as the body. */
    public static class DragAndDrop extends HttpServlet {
        private final PageManager pageManager;
        private final AttachmentManager attachmentManager;
        private final PermissionManager permissionManager;

        public DragAndDrop(PageManager pageManager, AttachmentManager attachmentManager, PermissionManager permissionManager) {
            this.pageManager = pageManager;
            this.attachmentManager = attachmentManager;
            this.permissionManager = permissionManager;
        }

        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String pageId = request.getParameter("pageId");
            AbstractPage page = pageId == null ? null : pageManager.getAbstractPage(Long.parseLong(pageId));
            String fileName = request.getParameter("filename");
            if (page == null || fileName == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            if (!permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.getUser(), page, null)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            String contentType = request.getContentType() == null ? "application/octet-stream" : request.getContentType();
            long id = attachmentManager.saveAttachment(page, fileName, contentType, WebDavServlet.read(request.getInputStream())).getId();
            response.setContentType("application/json");
            response.getWriter().write("{\"id\":" + id + "}");
        }
    }

    /**
     * Administrators only. /admin/plugins lists every plugin and module with its state; a POST
     * with enable= or disable= and a plugin key or a plugin:module key changes one first.
     * /admin/jobs lists the jobs; a POST with run= and a job key runs that job now, with no user.
     */
    public static class Admin extends HttpServlet {
        private final DefaultPluginManager pluginManager;
        private final PermissionManager permissionManager;
        private final PluginLoader plugin;

        public Admin(DefaultPluginManager pluginManager, PermissionManager permissionManager, PluginLoader plugin) {
            this.pluginManager = pluginManager;
            this.permissionManager = permissionManager;
            this.plugin = plugin;
        }

        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            User user = AuthenticatedUserThreadLocal.getUser();
            if (!permissionManager.isConfluenceAdministrator(user)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            response.setContentType("text/plain;charset=UTF-8");
            boolean post = request.getMethod().equals("POST");
            try {
                if (request.getServletPath().equals("/admin/jobs")) {
                    if (post && request.getParameter("run") != null)
                        runJob(request.getParameter("run"), user);
                    for (Map.Entry<String, String> job : plugin.jobs.entrySet())
                        response.getWriter().println(job.getKey() + " " + plugin.schedules.get(job.getKey()));
                    return;
                }
                String enable = request.getParameter("enable"), disable = request.getParameter("disable");
                if (post && enable != null && enable.contains(":"))
                    pluginManager.enablePluginModule(enable);
                else if (post && enable != null)
                    pluginManager.enablePlugin(enable);
                else if (post && disable != null && disable.contains(":"))
                    pluginManager.disablePluginModule(disable);
                else if (post && disable != null)
                    pluginManager.disablePlugin(disable);
                for (Map.Entry<String, Boolean> state : pluginManager.getStates().entrySet())
                    response.getWriter().println(state.getKey() + "=" + (state.getValue() ? "enabled" : "disabled"));
            } catch (IllegalArgumentException e) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            }
        }

        private void runJob(String key, User user) {
            String className = plugin.jobs.get(key);
            if (className == null)
                throw new IllegalArgumentException("No job " + key);
            AuthenticatedUserThreadLocal.setUser(null);
            try {
                ((Job) plugin.create(className)).execute(null);
            } catch (JobExecutionException e) {
                throw new IllegalStateException(e);
            } catch (Exception e) {
                throw new IllegalStateException("Could not make job " + key, e);
            } finally {
                AuthenticatedUserThreadLocal.setUser(user);
            }
        }
    }
}
