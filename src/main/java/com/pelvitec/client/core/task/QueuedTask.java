/*
 * Base unit of work for the task manager: a mutable record of type, status, token, priority,
 * payload and radio flags, plus the listeners used when it is sent or answered. Status changes go
 * through setStatus, which notifies the TaskListener when the task reaches DONE. A priority queue
 * orders tasks by compareTo on priority. Equality and hashing use the type, plus the token only
 * for types that don't allow radio up, so duplicate checks treat all tasks of a radio-up type as
 * one task.
 */
package com.pelvitec.client.core.task;

import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.io.PacketListener;
import com.pelvitec.telemetry.RadioAwareState;

public class QueuedTask implements Comparable {
  private static final TaggedLogger logger = TaggedLogger.getInstance(QueuedTask.class);
	protected TaskType type;
	protected TaskStatus status = TaskStatus.NEW;
	protected Object token;
	protected int priority = 0;
	protected byte[] data;
	private PacketListener responseListener;
	private int pollCount = 0;
	private TaskListener listener;
	protected boolean radioUp = false;
	/**
	 * Held as the byte ordinal of a RadioAwareState, starting at RADIO_AWARE_UNKNOWN.
	 */
	private byte radioAware = (byte) RadioAwareState.RADIO_AWARE_UNKNOWN.ordinal();
	
   public final void setRadioAware(byte radioAware) {
	    this.radioAware = radioAware;
    }

	/**
	 * Package-private so only queue code moves a task through its lifecycle; the listener is
	 * called every time DONE is set, even if it was already DONE, while the log line appears only
	 * when the status really changes.
	 */
	final void setStatus(TaskStatus status) {
      if (TaggedLogger.isFineTraceEnabled()) {
        if (this.status != status) {
          logger.fineTrace(this.toString() +" changed status from: "+ this.status + " to:" + status);
        }
      }
      this.status = status;

      if (listener != null && status == TaskStatus.DONE) {
        listener.onTaskDone(this);
      }
    }

  public final void setType(TaskType type) {
    this.type = type;
  }

  public final void setListener(TaskListener listener) {
    this.listener = listener;
  }

  public final void setResponseListener(PacketListener listener) {
    this.responseListener = listener;
  }

  public final void setToken(Object token) {
    this.token = token;
  }

  public final void setRadioUp(boolean radioUp) {
	this.radioUp = radioUp;  
}

  public final void setData(byte[] data) {
    this.data = data;
  }
  
	/*
	 * Sets task status to NEW
	 */
	final void reset() {
		setStatus(TaskStatus.NEW);
	}

	public final TaskType getType() {
		return type;
	}

	/**
	 * A smaller priority sorts first in a PriorityBlockingQueue; for example, priorities 0 and 5
	 * give -5, so the priority 0 task is taken first.
	 */
	public int compareTo(Object another) {
		QueuedTask ut = (QueuedTask) another;
		return priority - ut.priority;
	}

	public final byte[] getData() {
		return data;
	}

	public final Object getToken() {
		return token;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QueuedTask other = (QueuedTask) obj;
		if (type != other.type)
			return false;
		if (!type.isAllowRadioUp()) {
			if (token == null) {
				if (other.token != null)
					return false;
			} else if (!token.equals(other.token))
				return false;
				
		}
		return true;
	}
	
	public final PacketListener getResponseListener() {
		return responseListener;
	}
	
	/**
	 * Post-increments pollCount, so with retryLimit 3 the first three calls compare 3 with 0, 1
	 * and 2 and return false, the fourth returns true, and later calls return false again.
	 */
	public final boolean isDue() {
		return type.retryLimit == pollCount++;
	}

	public final TaskListener getListener() {
		return listener;
	}

	/**
	 * Leaves the token out for radio-up types, as equals does; for example, two GET_CONFIGURATION
	 * tasks with tokens 1 and 2 get the same hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		int prime2 = 0;
		if(null == token || (type != null && type.isAllowRadioUp())) {
			prime2 = 0;
		} else {
			prime2 = token.hashCode();
		}
		result = prime * result + prime2;
		int hash = 0;
		if(type != null) {
			hash = type.hashCode();
		}
		result = prime * result + hash;
		return result;
	}

  public final boolean isRadioUp() {
    return radioUp;
  }

  public final byte getRadioAware() {
      return radioAware;
  }
	
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(58);
    builder.append("Z7Task [status=");
    builder.append(status);
    builder.append(", type=");
    builder.append(type);
    builder.append(", priority=");
    builder.append(priority);
    builder.append(", radioUp=");
    builder.append(radioUp);
    builder.append(", token=");
    builder.append(token);
    builder.append("]");
    return builder.toString();
  }
}
