/*
 * Source of queued tasks that, as a TaskListener, also receives the completion and retry callbacks
 * of the tasks it creates.
 */
package com.pelvitec.client.task;

import com.pelvitec.client.core.task.QueuedTask;
import com.pelvitec.client.core.task.TaskListener;

public interface TaskFactory extends TaskListener {
    QueuedTask createTask();
}
