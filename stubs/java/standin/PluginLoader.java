// Stand-in for the host: Confluence can't be had here, so this loads the plugin as Confluence does.
package standin;

import com.atlassian.config.lifecycle.LifecycleItem;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.event.EventListener;
import com.atlassian.event.EventManager;
import com.atlassian.plugin.manager.DefaultPluginManager;
import com.atlassian.plugin.web.Condition;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads atlassian-plugin.xml from the classpath: its components go into the plugin's own Spring
 * context (a child of the host's, autowired by name), its i18n into the I18NBean, its listener to
 * the EventManager, and every other module is created from its class name and autowired by name.
 */
public class PluginLoader {
    /** One action: its class, its method and its results by name. */
    public static class ActionConfig {
        String className;
        String method;
        final Map<String, String[]> results = new HashMap<String, String[]>();
    }

    /** One web item with its conditions, each paired with its invert flag. */
    public static class WebItem {
        String key;
        int weight;
        String labelKey;
        String link;
        final List<Object[]> conditions = new ArrayList<Object[]>();
    }

    public final String pluginKey;
    public final GenericApplicationContext context = new GenericApplicationContext();
    public final Map<String, ActionConfig> actions = new HashMap<String, ActionConfig>();
    public final List<WebItem> webItems = new ArrayList<WebItem>();
    public final Map<String, Object[]> filters = new LinkedHashMap<String, Object[]>();
    public final Map<String, HttpServlet> servlets = new LinkedHashMap<String, HttpServlet>();
    public final Map<String, String> jobs = new LinkedHashMap<String, String>();
    public final Map<String, String> schedules = new LinkedHashMap<String, String>();
    public final List<LifecycleItem> lifecycleItems = new ArrayList<LifecycleItem>();
    public final Map<String, Object> velocityContextItems = new HashMap<String, Object>();

    public PluginLoader(ApplicationContext hostContext, I18NBean i18n, EventManager eventManager, DefaultPluginManager pluginManager) throws Exception {
        Element root;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        pluginKey = root.getAttribute("key");
        context.setParent(hostContext);
        for (Element component : children(root, "component")) {
            Class type = Class.forName(component.getAttribute("class"));
            RootBeanDefinition definition = new RootBeanDefinition(type);
            definition.setAutowireMode(hasDefaultConstructor(type) ? AutowireCapableBeanFactory.AUTOWIRE_BY_NAME : AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
            context.registerBeanDefinition(component.getAttribute("key"), definition);
        }
        context.refresh();

        List<String> moduleKeys = new ArrayList<String>();
        for (Element module : children(root, null))
            if (module.hasAttribute("key"))
                moduleKeys.add(module.getAttribute("key"));
        pluginManager.installPlugin(pluginKey, true, moduleKeys);

        for (Element resource : children(root, "resource"))
            if ("i18n".equals(resource.getAttribute("type")))
                i18n.addBundle(ResourceBundle.getBundle(resource.getAttribute("location").replace('/', '.')));
        for (Element listener : children(root, "listener"))
            eventManager.registerListener(pluginKey + ":" + listener.getAttribute("key"), (EventListener) create(listener.getAttribute("class")));
        for (Element xwork : children(root, "xwork"))
            for (Element pack : children(xwork, "package"))
                for (Element action : children(pack, "action"))
                    actions.put(pack.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action", actionConfig(action));
        for (Element item : children(root, "web-item"))
            webItems.add(webItem(item));
        webItems.sort(new Comparator<WebItem>() {
            public int compare(WebItem a, WebItem b) {
                return a.weight - b.weight;
            }
        });
        List<Element> filterElements = children(root, "servlet-filter");
        filterElements.sort(new Comparator<Element>() {
            public int compare(Element a, Element b) {
                // Every servlet filter needs a weight attribute, or Integer.parseInt throws and
                // loading stops; the plugin framework treats a filter's weight as optional.
                return Integer.parseInt(a.getAttribute("weight")) - Integer.parseInt(b.getAttribute("weight"));
            }
        });
        for (Element filter : filterElements)
            filters.put(filter.getAttribute("key"), new Object[] {create(filter.getAttribute("class")), text(filter, "url-pattern")});
        for (Element servlet : children(root, "servlet"))
            servlets.put("/plugins/servlet" + text(servlet, "url-pattern"), (HttpServlet) create(servlet.getAttribute("class")));
        for (Element job : children(root, "job"))
            jobs.put(job.getAttribute("key"), job.getAttribute("class"));
        for (Element trigger : children(root, "trigger"))
            schedules.put(children(trigger, "job").get(0).getAttribute("key"), children(trigger, "schedule").get(0).getAttribute("cron-expression"));
        for (Element item : children(root, "lifecycle"))
            lifecycleItems.add((LifecycleItem) create(item.getAttribute("class")));
        for (Element item : children(root, "velocity-context-item"))
            velocityContextItems.put(item.getAttribute("context-key"), create(item.getAttribute("class")));
    }

    private static boolean hasDefaultConstructor(Class type) {
        try {
            type.getConstructor();
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static ActionConfig actionConfig(Element action) {
        ActionConfig config = new ActionConfig();
        config.className = action.getAttribute("class");
        config.method = action.hasAttribute("method") ? action.getAttribute("method") : "execute";
        for (Element result : children(action, "result"))
            config.results.put(result.getAttribute("name"), new String[] {result.getAttribute("type"), result.getTextContent().trim()});
        return config;
    }

    private WebItem webItem(Element element) throws Exception {
        WebItem item = new WebItem();
        item.key = element.getAttribute("key");
        // Every web item needs a weight attribute, or Integer.parseInt throws and loading stops;
        // the plugin framework treats a web item's weight as optional.
        item.weight = Integer.parseInt(element.getAttribute("weight"));
        item.labelKey = children(element, "label").get(0).getAttribute("key");
        item.link = text(element, "link");
        for (Element conditionElement : children(element, "condition")) {
            Condition condition = (Condition) create(conditionElement.getAttribute("class"));
            Map<String, String> params = new HashMap<String, String>();
            for (Element param : children(conditionElement, "param"))
                params.put(param.getAttribute("name"), param.getTextContent().trim());
            condition.init(params);
            item.conditions.add(new Object[] {condition, "true".equals(conditionElement.getAttribute("invert"))});
        }
        return item;
    }

    /** A module: made from its class name and autowired by name from the plugin's context. */
    public Object create(String className) throws Exception {
        // Each module needs a public no-argument constructor and gets its dependencies only
        // through setters matched by bean name, whereas the plugin framework can also inject them
        // through the constructor.
        Object module = Class.forName(className).getConstructor().newInstance();
        context.getAutowireCapableBeanFactory().autowireBeanProperties(module, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
        return module;
    }

    private static String text(Element element, String child) {
        return children(element, child).get(0).getTextContent().trim();
    }

    /** The child elements of that name, or all of them for null. */
    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i)
            if (nodes.item(i) instanceof Element && (name == null || name.equals(nodes.item(i).getNodeName())))
                found.add((Element) nodes.item(i));
        return found;
    }
}
