/*
 * Produces auth-token tasks and sends their requests. createTask builds a GetAuthTokenTask tagged
 * with an id from ClientEngine.nextId and registers this factory as its listener, so completion
 * and retry callbacks return here. buildRequest then passes that id and the task's radio-aware
 * flag to the LoginCallbacks transport. The done and retry callbacks only log at trace level.
 */
package com.pelvitec.client.task;

import com.pelvitec.client.core.ClientEngine;
import com.pelvitec.client.core.LoginCallbacks;
import com.pelvitec.client.core.task.GetAuthTokenTask;
import com.pelvitec.client.core.task.QueuedTask;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.io.PacketListener;
import com.pelvitec.util.Done;

public class DefaultTaskFactory implements TaskFactory {
    private static final TaggedLogger log = TaggedLogger.getInstance(DefaultTaskFactory.class);

    private final LoginCallbacks transport;

    public DefaultTaskFactory(LoginCallbacks transport) {
        this.transport = transport;
    }

    @Override
    public final QueuedTask createTask() {
        // Each task gets a fresh id from the engine's counter, which buildRequest later passes as
        // the request token.
        Integer i = ClientEngine.nextId();
        GetAuthTokenTask task = new GetAuthTokenTask();
        task.setToken(i);
        task.setListener(this);
        return task;
    }

    @Override
    public final Done buildRequest(QueuedTask task, PacketListener l) {
        if (!(task instanceof GetAuthTokenTask)) {
            // Any other task type is rejected with IllegalArgumentException before the transport
            // is touched.
            throw new IllegalArgumentException(GetAuthTokenTask.class.getSimpleName() + " required");
        }
        // Returns the transport's Done status for the send unchanged.
        return transport.fetchAuthToken(l, task.getToken(), task.getRadioAware());
    }

    @Override
    public final void onTaskDone(QueuedTask t) {
        if (TaggedLogger.isTraceEnabled()) {
            log.trace("ack " + t);
        }
    }

    @Override
    public final void onTaskRetry(QueuedTask t) {
        if (TaggedLogger.isTraceEnabled()) {
            log.trace("resetTask " + t);
        }
    }
}
