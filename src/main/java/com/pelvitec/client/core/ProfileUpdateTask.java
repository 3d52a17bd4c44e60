/*
 * Creates profile-update tasks and acts as both their task listener and their response listener.
 * buildRequest sets the profile-update flag, attaches the current ProvisioningReport and sends it
 * through LoginCallbacks. A successful delivery clears the flag. An error delivery or a timeout
 * submits a new task that is not radio-aware, delayed by 300000 ms (five minutes), so each failure
 * schedules one more attempt. The task class of the same name in the task package is referred to
 * by its fully qualified name.
 */
package com.pelvitec.client.core;

import com.pelvitec.client.core.task.QueuedTask;
import com.pelvitec.client.core.task.TaskManager;
import com.pelvitec.client.core.task.TaskType;
import com.pelvitec.client.transport.TransportSettings;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.io.PacketAddress;
import com.pelvitec.io.PacketListener;
import com.pelvitec.io.ProvisioningReport;
import com.pelvitec.util.Done;

public class ProfileUpdateTask implements ProfileTaskSource, PacketListener {
	private static final TaggedLogger log = TaggedLogger.getInstance(ProfileUpdateTask.class);

	private final LoginCallbacks requestSender;
	private final TaskManager scheduler;
	private final TransportSettings connectionParams;

	public ProfileUpdateTask(final LoginCallbacks requestSender, final TaskManager scheduler, final TransportSettings connectionParams) {
		this.requestSender = requestSender;
		this.scheduler = scheduler;
		this.connectionParams = connectionParams;
	}

	private void scheduleRetry() {
	    scheduler.submitTaskDelayed(createProfileTask(false), 300000L);
	}

	@Override
	public final QueuedTask createProfileTask(final boolean radioDependency) {
	    // Each task gets a new id from ClientEngine.nextId as its token, and that token is passed
	    // to sendProfile.
	    Integer token = ClientEngine.nextId();
    	final com.pelvitec.client.core.task.ProfileUpdateTask profileTask = new com.pelvitec.client.core.task.ProfileUpdateTask();
    	profileTask.setToken(token);
    	profileTask.setResponseListener(this);
    	profileTask.setListener(this);
    	profileTask.setRadioUp(radioDependency);
    	return profileTask;
	}

	@Override
	public final Done buildRequest(final QueuedTask task, final PacketListener responseListener) 
	{
	    // Only tasks created by createProfileTask are accepted; any other task class fails with
	    // IllegalArgumentException.
	    if(!(task instanceof com.pelvitec.client.core.task.ProfileUpdateTask)) {
	        throw new IllegalArgumentException(com.pelvitec.client.core.task.ProfileUpdateTask.class.getSimpleName() + " required");
	    }
	    
	    Done done;
	    if (TaskType.UPDATE_PROFILE.equals(task.getType())) {
	        // The flag is set before sending, so it stays set unless deliver later confirms
	        // success.
	        ClientState.setProfileUpdateNeeded(true);
            final com.pelvitec.client.core.task.ProfileUpdateTask profileTask = (com.pelvitec.client.core.task.ProfileUpdateTask) task;
            final ProvisioningReport info = connectionParams.getInfo();
            profileTask.setUpdateListener(info);
            if (TaggedLogger.isDebugEnabled()) {
                log.debug("Profile is: " + info.toCsv());
            }
            done = requestSender.sendProfile(
                responseListener, profileTask.getToken(), info, task.getRadioAware());
	    } else {
            // A task whose type is not UPDATE_PROFILE counts as done, and nothing is sent.
            done = Done.OK;
	    }
	    return done;
	}

	@Override
	public final void onTaskDone(QueuedTask task) {
	}

	@Override
	public final void deliver(PacketAddress recipient, Object userData) {
		if (TaggedLogger.isDebugEnabled()) {
			log.debug("Profile update (" + userData + ") send succeeded");
		}
		// Clearing this flag stops sendProfileUpdate(false, ...) from sending again until a
		// version check sets it.
		ClientState.setProfileUpdateNeeded(false);
	}

	@Override
	public final void deliver(PacketAddress recipient, Object userData, byte errorCode) {
		if (TaggedLogger.isWarnEnabled()) {
			log.warn("Failed to send profile (" + userData + ") update. reason: " + errorCode);
		}
		scheduleRetry();
	}

	@Override
	public final void onTaskRetry(QueuedTask task) {
		if(TaggedLogger.isTraceEnabled()) log.trace("resetTask " + task);
	}

	@Override
	public final void fail(PacketAddress recipient, Object userData) {
		if (TaggedLogger.isDebugEnabled()) {
			log.debug("Profile update (" + userData + ") send timeout");
		}
		scheduleRetry();
	}

}
