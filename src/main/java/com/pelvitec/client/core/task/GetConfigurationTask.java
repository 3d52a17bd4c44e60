/*
 * Queued task that differs from its base only by carrying the GET_CONFIGURATION type.
 */
package com.pelvitec.client.core.task;

public class GetConfigurationTask extends QueuedTask {
    public GetConfigurationTask() {
        this.type = TaskType.GET_CONFIGURATION;
    }
}
