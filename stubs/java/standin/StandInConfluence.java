// Stand-in for the host: Confluence can't be had here, so this small program does its part for the plugin.
package standin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.bonnie.Searcher;
import com.atlassian.cache.CacheManager;
import com.atlassian.config.lifecycle.LifecycleContext;
import com.atlassian.config.lifecycle.LifecycleItem;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.json.jsonator.Jsonator;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.beans.AttachmentBean;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.event.EventManager;
import com.atlassian.plugin.manager.DefaultPluginManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.xwork.XsrfTokenGenerator;

import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A small stand-in of Confluence that loads the plugin from its own descriptor and serves it on
 * 127.0.0.1. Settings: standin.port (8090), standin.seed (stubs/seed.json), standin.mailFile,
 * standin.buildNumber (1911), standin.schedule (true: run the descriptor's jobs on their
 * triggers) and standin.cluster (false: true makes a running one-node cluster).
 */
public class StandInConfluence {
    private static final Logger log = Logger.getLogger(StandInConfluence.class);
    public final GenericApplicationContext hostContext = new GenericApplicationContext();
    public final PluginLoader plugin;
    private final Server server;
    private Scheduler scheduler;

    public static void main(String[] args) throws Exception {
        final StandInConfluence host = start(Integer.getInteger("standin.port", 8090), System.getProperty("standin.seed", "stubs/seed.json"));
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                host.stop();
            }
        });
        host.server.join();
    }

    /** Starts on that port of 127.0.0.1 (0 for a free one) and logs the ready message. */
    public static StandInConfluence start(int port, String seedFile) throws Exception {
        StandInConfluence host = new StandInConfluence(port, seedFile);
        host.server.start();
        int boundPort = ((ServerConnector) host.server.getConnectors()[0]).getLocalPort();
        ((SettingsManager) host.hostContext.getBean("settingsManager")).getGlobalSettings().setBaseUrl("http://127.0.0.1:" + boundPort);
        if (Boolean.parseBoolean(System.getProperty("standin.schedule", "true")))
            host.schedule();
        log.info("Serving on http://127.0.0.1:" + boundPort);
        Logger.getLogger("com.atlassian.confluence.lifecycle").info("Confluence is ready to serve");
        return host;
    }

    private StandInConfluence(int port, String seedFile) throws Exception {
        EventManager eventManager = new EventManager();
        // The base URL begins with the requested port and is replaced in start once Jetty has
        // bound, so port 0 ends up with the real port; Confluence itself does not derive its base
        // URL from the port but keeps the one an administrator sets in its general configuration.
        SettingsManager settingsManager = new SettingsManager(new Settings("http://127.0.0.1:" + port));
        PageManager pageManager = new PageManager();
        SpaceManager spaceManager = new SpaceManager();
        AttachmentManager attachmentManager = new AttachmentManager(pageManager);
        UserAccessor userAccessor = new UserAccessor(settingsManager);
        PermissionManager permissionManager = new PermissionManager(userAccessor);
        DefaultPluginManager pluginManager = new DefaultPluginManager(eventManager);
        I18NBeanFactory i18NBeanFactory = new I18NBeanFactory();
        Jsonator jsonator = new Jsonator();
        BandanaManager bandanaManager = new BandanaManager();
        Seed.load(seedFile, userAccessor, spaceManager, pageManager, attachmentManager, pluginManager, bandanaManager);

        Object[] components = {
            "bandanaManager", bandanaManager, "pageManager", pageManager, "spaceManager", spaceManager,
            "attachmentManager", attachmentManager, "contentEntityManager", new ContentEntityManager(pageManager),
            "permissionManager", permissionManager, "userAccessor", userAccessor, "settingsManager", settingsManager,
            "taskManager", new MultiQueueTaskManager(), "cacheManager", new CacheManager(), "clusterManager", new ClusterManager(Boolean.getBoolean("standin.cluster")),
            "eventManager", eventManager, "pluginController", pluginManager, "pluginAccessor", pluginManager,
            "transactionTemplate", new TransactionTemplate(), "xsrfTokenGenerator", new XsrfTokenGenerator(),
            "searcher", new Searcher(pageManager), "jsonator", jsonator, "i18NBeanFactory", i18NBeanFactory,
            "localeManager", new LocaleManager(), "formatSettingsManager", new FormatSettingsManager(),
            "attachmentBean", new AttachmentBean(), "containerManager", new ContainerManager(hostContext)
        };
        for (int i = 0; i < components.length; i += 2)
            hostContext.getBeanFactory().registerSingleton((String) components[i], components[i + 1]);
        hostContext.refresh();
        ContainerManager.setInstance((ContainerManager) hostContext.getBean("containerManager"));

        plugin = new PluginLoader(hostContext, i18NBeanFactory.getI18NBean(), eventManager, pluginManager);

        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new HostFilter(userAccessor)), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Object[] filter : plugin.filters.values())
            context.addFilter(new FilterHolder((Filter) filter[0]), (String) filter[1], EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new ActionServlet(plugin, pageManager, spaceManager, permissionManager, jsonator)), "*.action");
        context.addServlet(new ServletHolder(new WebDavServlet(spaceManager, pageManager, attachmentManager, permissionManager)), WebDavServlet.PREFIX + "/*");
        context.addServlet(new ServletHolder(new HostServlets.DragAndDrop(pageManager, attachmentManager, permissionManager)), "/plugins/drag-and-drop/upload.action");
        ServletHolder admin = new ServletHolder(new HostServlets.Admin(pluginManager, permissionManager, plugin));
        context.addServlet(admin, "/admin/plugins");
        context.addServlet(admin, "/admin/jobs");
        for (Map.Entry<String, HttpServlet> servlet : plugin.servlets.entrySet())
            context.addServlet(new ServletHolder(servlet.getValue()), servlet.getKey());
        server.setHandler(context);
    }

    /** The descriptor's jobs on their cron triggers, each job made and autowired by the plugin. */
    private void schedule() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("org.quartz.scheduler.instanceName", "standin");
        properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        properties.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        properties.setProperty("org.quartz.threadPool.threadCount", "1");
        properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        scheduler = new StdSchedulerFactory(properties).getScheduler();
        scheduler.setJobFactory(new JobFactory() {
            public Job newJob(TriggerFiredBundle bundle) throws SchedulerException {
                try {
                    return (Job) plugin.create(bundle.getJobDetail().getJobClass().getName());
                } catch (Exception e) {
                    throw new SchedulerException("Could not make job", e);
                }
            }
        });
        for (Map.Entry<String, String> job : plugin.jobs.entrySet()) {
            JobDetail detail = new JobDetail(job.getKey(), plugin.pluginKey, Class.forName(job.getValue()));
            scheduler.scheduleJob(detail, new CronTrigger(job.getKey() + "Trigger", plugin.pluginKey, job.getKey(), plugin.pluginKey, plugin.schedules.get(job.getKey())));
        }
        scheduler.start();
    }

    /** Tells the lifecycle items, then stops the jobs and the server. */
    public void stop() {
        log.info("Shutting down");
        for (LifecycleItem item : plugin.lifecycleItems)
            item.shutdown(new LifecycleContext());
        try {
            if (scheduler != null)
                scheduler.shutdown();
            server.stop();
        } catch (Exception e) {
            log.error("Could not stop: " + e);
        }
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
