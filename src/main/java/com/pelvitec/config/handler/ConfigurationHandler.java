package com.pelvitec.config.handler;

import com.pelvitec.config.applier.ConfigurationApplier;
import com.pelvitec.client.core.task.TaskListener;

/**
 * The inteface for handling configuration related tasks.
 * e.g. schema updates, delta updates, etc.
 * 
 */
public interface ConfigurationHandler extends TaskListener
{
    /**
     * Requests a full resync of the configuration from the server.
     */
    void requestFullResync();
    
    /**
     * Adds an applier for configuration deltas.
     * 
     * @param applier The applier to add.
     */
    void addApplier(ConfigurationApplier applier);
}
