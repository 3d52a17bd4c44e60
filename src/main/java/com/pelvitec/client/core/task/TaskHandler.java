/*
 * Runs on the task manager's handler thread and handles two messages. For a queue pass it reads
 * the connection state and radio conditions from TaskManager. If sending is allowed and the relay
 * is connected, it moves each queued task to the pending list and has the task's listener build
 * the request, stopping and rescheduling on the first send failure. If not connected, it asks for
 * a connection when any task is waiting. For a timed-task message it moves the stored task into
 * the queue and schedules a pass.
 */
package com.pelvitec.client.core.task;

import android.os.Looper;
import android.os.Message;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.client.connection.ConnectionState;
import com.pelvitec.client.connection.ConnectionEvent;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.Done;
import com.pelvitec.util.MessageDispatcher;
import com.pelvitec.util.TelephonyStateMonitor;

final class TaskHandler extends MessageDispatcher {
	
	final TaskManager taskManager;

	public TaskHandler(final TaskManager taskManager, final Looper looper, final TaggedLogger logger) {
		super(looper, logger);
		this.taskManager = taskManager;
	}

	/**
	 * Names only the two messages TaskManager posts; any other code throws
	 * IllegalArgumentException.
	 */
	@Override
	protected final String describeWhat(int what) {
		switch (what) {
		case TaskManager.QUEUE_TASK:
			return "process queue";
		case TaskManager.EXECUTE_TIMED_TASK:
			return "timed task";
		default:
			throw new IllegalArgumentException("Unknown what: " + what);
		}
	}
	
	@Override
	protected final void doHandle(Message msg) {
		switch (msg.what) {
		case TaskManager.QUEUE_TASK:
			// arg1 carries the force-connect flag from scheduleQueueProcessing, where 1 means
			// true.
			final boolean forceConnect = msg.arg1 == 1;
			final ConnectionState cs = taskManager.connection.getConnectionState();
			if(TaggedLogger.isDebugEnabled()) {
			  TaskManager.logger.debug("[processQueue] cs: " + cs + ", forceConnect: " + forceConnect);
			}
			boolean isAllowToSend = false;
			// Sending is allowed off mobile networks, or on mobile when the telephony monitor says
			// the radio is not dormant; otherwise the pass goes on only if some task may wake the
			// radio.
			if (!taskManager.isMobileNetworkActive() || !TelephonyStateMonitor.getInstance().isDormant()) {
			  isAllowToSend = true;		        
			}
			final boolean isTasksToRadioUp = taskManager.hasRadioUpTasks(cs);
			if (!isAllowToSend && !isTasksToRadioUp) {
			  if (TaggedLogger.isDebugEnabled()) {
			    TaskManager.logger.debug("Not executing task, radio is down.");
			  }	        
			  break;
			} else {
			  if (TaggedLogger.isTraceEnabled()) {          
			    TaskManager.logger.trace("isAllowToSend: " + isAllowToSend + " isTasksToRadioUp: " + isTasksToRadioUp);
			    TaskManager.logger.trace("lastRadioState: " + taskManager.radioState + " radioUp: " + !TelephonyStateMonitor.getInstance().isDormant());
			  }
			}
			
			if (ConnectionState.CONNECTED.equals(cs)) {
			  final int size = taskManager.queue.size();
			  if (size > 0) {
			    // radioUpTime is set by setRadioUp on a down-to-up change. The engine is told of
			    // it only when no task forced the radio up, the network is mobile and the radio
			    // came up at most 15000 ms ago. Either way, the timestamp is cleared after this
			    // one pass.
			    if (taskManager.radioUpTime != -1) {
			      if (!isTasksToRadioUp && taskManager.isMobileNetworkActive() 
			          && System.currentTimeMillis() - taskManager.radioUpTime <= 15000) {
			        // Report the radio up time to the engine
			        OCEngine.reportZ7NetLogRadioUp(taskManager.radioUpTime);
			      }
            taskManager.radioUpTime = -1;
			    }
			    
			    /**
			      * Mark radio aware tasks.
			      */
			     taskManager.markRadioAwareTasks();

			     if (TaggedLogger.isInfoEnabled()) {
			       TaskManager.logger.info("queue size: " + size);
			     }

			     // Drains the queue highest priority first; each task moves to pendingList before
			     // sending, so a response arriving through deliver or fail can find it by token.
			     while (true) {
			       final QueuedTask task = taskManager.queue.peek();
			       if (task == null) {
			         break;
			       }
			       
			       // The move happens under both locks, so other threads that check queue and then
			       // pendingList see the task in exactly one of them.
			       synchronized (taskManager.queue) {
			         synchronized (taskManager.pendingList) {
			           taskManager.queue.remove(task);
			           taskManager.pendingList.add(task);
			         }
			       }
			       
			       try {
			         if (TaggedLogger.isTraceEnabled()) {
			           TaskManager.logger.trace("doSend: " + task);
			         }

			         // The task's listener builds and sends the request with the TaskManager as
			         // packet listener; a null or unsuccessful Done counts as a send failure.
			         final Done done = task.getListener().buildRequest(task, taskManager);
			         if (done != null && Done.isSuccessful(done)) {
			           task.setStatus(TaskStatus.SENT);
			         } else {
			           if (TaggedLogger.isWarnEnabled()) {
			             TaskManager.logger.warn("Send task failed: " + task);
			           }
			           // On failure the task stays in pendingList as WAIT_FOR_CONNECTION, the
			           // connection is dropped and one new pass is queued, which ends this pass.
			           task.setStatus(TaskStatus.WAIT_FOR_CONNECTION);
			           taskManager.connection.disconnect(ConnectionEvent.DISCONNECT_TASK_EXECUTION_FAILED);
			           // Drop pending queue processing requests before scheduling a new one
			           taskManager.handler.removeMessages(TaskManager.QUEUE_TASK);
			           taskManager.scheduleQueueProcessing(forceConnect);
			           break;
			         }
			       } catch (Exception e) {
			         // set task to failed, another fallback
			         if (TaggedLogger.isErrorEnabled()) {
			           TaskManager.logger.errorWithThrowable("An error occured while trying to process task: " + task, e);
			         }
			         // An exception marks only this task FAILED and drops it from pendingList; the
			         // loop then continues with the next queued task.
			         synchronized (taskManager.pendingList) {
			           task.setStatus(TaskStatus.FAILED);
			           taskManager.pendingList.remove(task);
			         }
			       }
			     }
			   }
			 } else if (ConnectionState.NOT_CONNECTED.equals(cs)) {
			     // When disconnected, a connection is requested only if the queue or pendingList
			     // still holds a task.
			     boolean shouldConnect = false;
			     synchronized (taskManager.queue) {
			         if (!taskManager.queue.isEmpty()) {
			             shouldConnect = true;
			         }
			     }
			     if (!shouldConnect) {
			         synchronized (taskManager.pendingList) {
			             if(!taskManager.pendingList.isEmpty()) {
			                 shouldConnect = true;
			             }
			         }
			     }
			     if (!shouldConnect) {
			         if (TaggedLogger.isDebugEnabled()) {
			             TaskManager.logger.debug("no connection to relay and no tasks are present. no need to connect.");
			         }
			     } else {
			         if (TaggedLogger.isDebugEnabled()) {
			             TaskManager.logger.debug("Trying to connect to relay");
			         }
			         taskManager.connection.requestConnect(forceConnect);
			     }
			 }
			break;
		// arg1 is the Integer token under which submitTaskDelayed stored the task; removing the
		// entry first means it is queued at most once, and the pass is then forced with a connect
		// flag of true.
		case TaskManager.EXECUTE_TIMED_TASK:
			QueuedTask task = null;
			synchronized (taskManager.timedLock) {
				task = taskManager.timedTasks.remove(msg.arg1);
			}
			if (task != null) {
				if(TaggedLogger.isDebugEnabled()) {
					TaskManager.logger.debug("Adding a timed task to execute queue");
				}
				taskManager.addToQueue(task);
				taskManager.scheduleQueueProcessing(true);
			} else {
				if(TaggedLogger.isDebugEnabled()) {
					TaskManager.logger.debug("No timed task found with token " + msg.arg1);
				}
			}
			break;
		default:
			if (TaggedLogger.isWarnEnabled()) {
				TaskManager.logger.warn("Unknown message what: " + msg.what);
			}
			break;
		}	    
	}

}
