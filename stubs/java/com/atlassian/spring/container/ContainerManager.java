// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.spring.container;

import org.springframework.context.ApplicationContext;

/** The host's components by name. */
public class ContainerManager {
    private static volatile ContainerManager instance;
    private final ApplicationContext context;

    public ContainerManager(ApplicationContext context) {
        this.context = context;
    }

    public static void setInstance(ContainerManager containerManager) {
        instance = containerManager;
    }

    /** null when the host has no component of that name. */
    public static Object getComponent(String name) {
        ContainerManager current = instance;
        return current == null || !current.context.containsBean(name) ? null : current.context.getBean(name);
    }
}
