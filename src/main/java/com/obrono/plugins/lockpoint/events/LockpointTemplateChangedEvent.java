/*
 * Cluster event that carries the name of a changed mail template from one node to the others. The
 * source object and the name are fixed in the constructor.
 */
package com.obrono.plugins.lockpoint.events;

import com.atlassian.confluence.event.events.cluster.ClusterEvent;
import com.atlassian.event.Event;

import java.io.Serializable;

/**
 * A mail template changed on one node of the cluster.
 */
@SuppressWarnings("serial")
public class LockpointTemplateChangedEvent extends Event implements ClusterEvent, Serializable
{
    static final long serialVersionUID = 367759179;

    private final String templateName;

    public LockpointTemplateChangedEvent(Object source, String templateName)
    {
        super(source);
        this.templateName = templateName;
    }

    public String getTemplateName()
    {
        return templateName;
    }
}
