/*
 * Final queued task marked with the OPEN_CONNECTION type and no other state of its own.
 */
package com.pelvitec.client.core.task;

public final class OpenConnectionTask extends QueuedTask {

    public OpenConnectionTask() {
        this.type = TaskType.OPEN_CONNECTION;
    }

}
