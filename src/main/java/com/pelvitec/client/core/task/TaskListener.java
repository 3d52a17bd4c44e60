package com.pelvitec.client.core.task;

import com.pelvitec.io.PacketListener;
import com.pelvitec.util.Done;

/**
 * A null or unsuccessful Done from buildRequest drops the connection. An exception from it fails
 * the task.
 */
public interface TaskListener {

	/**
	 * Builds and sends the request for the task. The task manager sets the task status from the result.
	 * 
	 * @param task
	 *          context object (task).
	 * @param listener
	 *          send result listener.
	 */
	Done buildRequest(QueuedTask task, PacketListener listener);

	/**
	 * Called before the task is queued again for a retry.
	 */
	void onTaskRetry(QueuedTask task);

	/**
	 * Called when the task status becomes DONE.
	 */
	void onTaskDone(QueuedTask task);
}
