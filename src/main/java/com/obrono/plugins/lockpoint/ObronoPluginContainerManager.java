/*
 * Wraps the plugin's Spring ApplicationContext and publishes the most recently constructed wrapper
 * through a static field, so code outside Spring, such as scheduled jobs, can fetch beans by name
 * and type. getInstance returns null until the constructor has run.
 */
package com.obrono.plugins.lockpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Gives access to the components of the plugin's Spring container.
 */
public class ObronoPluginContainerManager {
    private static final Logger logger = LoggerFactory.getLogger(ObronoPluginContainerManager.class);
    private static ObronoPluginContainerManager instance;
    private ApplicationContext applicationContext;

    public ObronoPluginContainerManager(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        instance = this;
    }

    public Object getComponent(String name, Class type) {
        return this.applicationContext.getBean(name, type);
    }

    public void autowireComponent(Object component) {
        // Mode 1 is Spring's AUTOWIRE_BY_NAME, so the component's bean properties are filled from
        // beans with matching names, with dependency checking turned on.
        this.applicationContext.getAutowireCapableBeanFactory().autowireBeanProperties(component, 1, true);
    }

    public static ObronoPluginContainerManager getInstance() {
        return instance;
    }
}
