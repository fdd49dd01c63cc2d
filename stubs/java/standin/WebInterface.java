// Stand-in for the host: Confluence can't be had here, so this shows web items as Confluence does.
package standin;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.web.Condition;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** The plugin's web items for one attachment whose conditions all pass, as links. */
public class WebInterface {
    /** A link to show: its web item's key, its label and its URL. */
    public static class Link {
        private final String key;
        private final String label;
        private final String url;

        Link(String key, String label, String url) {
            this.key = key;
            this.label = label;
            this.url = url;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }
    }

    private final PluginLoader plugin;
    private final HttpServletRequest request;

    public WebInterface(PluginLoader plugin, HttpServletRequest request) {
        this.plugin = plugin;
        this.request = request;
    }

    public List<Link> getDisplayableItems(Attachment attachment, AbstractPage page) {
        Map<String, Object> context = new HashMap<String, Object>(plugin.velocityContextItems);
        context.put("attachment", attachment);
        context.put("page", page);
        context.put("space", page.getSpace());
        context.put("user", AuthenticatedUserThreadLocal.getUser());
        context.put("generalUtil", new GeneralUtil());
        List<Link> links = new ArrayList<Link>();
        for (PluginLoader.WebItem item : plugin.webItems) {
            if (shouldDisplay(item, context)) {
                String url = VelocityUtils.getRenderedContent(item.link, context);
                String label = ((I18NBeanFactory) ContainerManager.getComponent("i18NBeanFactory")).getI18NBean().getText(item.labelKey);
                links.add(new Link(item.key, label, url.startsWith("/") ? request.getContextPath() + url : url));
            }
        }
        return links;
    }

    private static boolean shouldDisplay(PluginLoader.WebItem item, Map<String, Object> context) {
        for (Object[] condition : item.conditions)
            if (((Condition) condition[0]).shouldDisplay(context) == (Boolean) condition[1])
                return false;
        return true;
    }
}
