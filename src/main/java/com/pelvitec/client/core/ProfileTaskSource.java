/*
 * A task listener that can also create profile-update tasks, with a flag for radio-aware sending.
 */
package com.pelvitec.client.core;

import com.pelvitec.client.core.task.QueuedTask;
import com.pelvitec.client.core.task.TaskListener;

public interface ProfileTaskSource extends TaskListener {

	QueuedTask createProfileTask(boolean radioAware);

}
