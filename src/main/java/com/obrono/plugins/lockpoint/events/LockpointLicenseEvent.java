/*
 * An event marked as a cluster event and serializable that carries nothing but its source object.
 */
package com.obrono.plugins.lockpoint.events;

import com.atlassian.confluence.event.events.cluster.ClusterEvent;
import com.atlassian.event.Event;

import java.io.Serializable;

/**
 * A cluster license event
 */
@SuppressWarnings("serial")
public class LockpointLicenseEvent extends Event implements ClusterEvent, Serializable
{
    static final long serialVersionUID = 367759178;
    
    public LockpointLicenseEvent(Object source)
    {
        super(source);
    }
}
