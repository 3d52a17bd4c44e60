package com.pelvitec.client.core.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.os.SystemClock;

import com.pelvitec.client.connection.ConnectionListener;
import com.pelvitec.client.connection.ConnectionManager;
import com.pelvitec.client.connection.ConnectionState;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.io.PacketAddress;
import com.pelvitec.io.PacketListener;
import com.pelvitec.telemetry.RadioAwareState;
import com.pelvitec.util.MessageDispatcher;
import com.pelvitec.util.SystemUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Queues tasks and sends them once a connection to the relay is available.
 */
public class TaskManager implements ConnectionListener, PacketListener {
  static final TaggedLogger logger = TaggedLogger.getInstance(TaskManager.class);

  /**
   * Handler message: process the task queue
   */
  static final int QUEUE_TASK = 0;

  /**
   * Handler message: move a timed task into the queue
   */
  static final int EXECUTE_TIMED_TASK = 1;

  final ConnectionManager connection;

  /**
   * Tracks the last connection state so we know which state transition did we arrive here
   */
  ConnectionState connectionState = null;

  /**
   * Holds currently queued tasks. Implements {@link Comparable} so it will be sorted out based on priorities automatically.
   */
  final BlockingQueue<QueuedTask> queue = new PriorityBlockingQueue<QueuedTask>();

  /**
   * We need a second queue that holds all tasks that were already sent to the relay. We wait here until we get a
   * confirmation that the task was sent or failed.
   */
  final List<QueuedTask> pendingList = new ArrayList<QueuedTask>();

  /**
   * We need to know if radio is up or down
   */
  volatile RadioState radioState = RadioState.UNDEFINED;
  
  /**
   * Time the radio came up, -1 when not set
   */
  volatile long radioUpTime = -1L;

  /**
   * We can request that a task submitted in the future, holding those tasks here
   */
  final Map<Integer, QueuedTask> timedTasks = new HashMap<Integer, QueuedTask>();
  /**
   * Guards timedTasks. The handler thread also removes entries under this lock.
   */
  final Object timedLock = new Object();

  /**
   * Queue processing should be executed on a seperate thread
   */
  final MessageDispatcher handler =  new TaskHandler(this, SystemUtils.startHandlerThread("Z7TaskManager").getLooper(), logger);

  private final ConnectivityManager connectivityManager;

  /**
   * The application context must exist before construction, since the connectivity service is read
   * from it here.
   */
  public TaskManager(final ConnectionManager connection) {
    this.connectivityManager = (ConnectivityManager) AppContext.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.connection = connection;
  }

  /**
   * token must be non-null. Matching uses token.equals, and the first equal task wins.
   */
  private static QueuedTask findTaskByToken(final Collection<QueuedTask> collection, Object token) {
    synchronized (collection) {
      for (QueuedTask task : collection) {
        if (token.equals(task.getToken())) {
          return task;
        }
      }
    }
    return null;
  }

  /**
   * True whenever the active network is not mobile, so the radio gate never blocks other networks.
   * pendingList counts only when cs is NOT_CONNECTED.
   */
  boolean hasRadioUpTasks(final ConnectionState cs) {
    if (!isMobileNetworkActive()) {
      return true;
    }

    boolean hasTasks = false;
    synchronized (queue) {
      for (QueuedTask task : queue) {
        if (task.isRadioUp()) {
          if (TaggedLogger.isDebugEnabled()) {
            logger.debug("queue has task that allow radio up: " + task);
          }
          hasTasks = true;
          break;
        }
      }
    }

    if (!hasTasks && ConnectionState.NOT_CONNECTED.equals(cs)) {
      synchronized (pendingList) {
        for (QueuedTask task : pendingList) {
          if (task.isRadioUp()) {
            if (TaggedLogger.isDebugEnabled()) {
              logger.debug("pendingList has task that allow radio up: " + task);
            }
            hasTasks = true;
            break;
          }
        }
      }
    }

    return hasTasks;
  }

  private static boolean containsTask(final Collection<QueuedTask> collection, final QueuedTask task) {
    synchronized (collection) {
      return collection.contains(task);
    }
  }

  /**
   * Status is set while the task is still in the collection, under its lock, so a DONE listener
   * runs before removal.
   */
  private static boolean completeTask(final Collection<QueuedTask> collection, Object token, final TaskStatus status) {
    synchronized (collection) {
      QueuedTask task = findTaskByToken(collection, token);
      if (task != null) {
        task.setStatus(status);
        collection.remove(task);
        return true;
      }
    }
    return false;
  }

  /**
   * Schedules processing of the task queue on the handler thread.
   *
   * @param isConnecting passed on as the force-connect flag when a connection to the relay is requested
   */
  final void scheduleQueueProcessing(final boolean isConnecting) {
    handler.obtainMessageWithArg(QUEUE_TASK, isConnecting ? 1 : 0).sendToTarget();
  }

  /**
   * Rejects a task equal to one already queued or pending, which for singleton types means same
   * type. Returns true only when added, and the status is then WAIT.
   */
  synchronized boolean addToQueue(final QueuedTask task) {
    if (containsTask(queue, task) || containsTask(pendingList, task)) {
      if (TaggedLogger.isDebugEnabled()) {
        logger.debug("Add " + task + " ignored. task is already in queue");
      }
      return false;
    } else {
      synchronized (queue) {
        queue.add(task);
      }
      if (TaggedLogger.isDebugEnabled()) {
        logger.debug(task + " added to the queue");
      }
      task.setStatus(TaskStatus.WAIT);
      return true;
    }
  }

  private static void requireSourceAndToken(final PacketAddress source, Object token) {
    if (source == null || token == null) {
      throw new IllegalArgumentException("source: " + source + "; token: " + token);
    }
  }

  private void logMissingTask(Object token) {
    if (TaggedLogger.isWarnEnabled()) {
      logger.warn("Couldn't find task with token: " + token);
      logger.warn("Queue : " + queue.toString());
      synchronized (pendingList) {
        logger.warn("Pending list: " + pendingList.toString());
      }
    }
  }

  private boolean removeFromPending(final QueuedTask task) {
    if (TaggedLogger.isDebugEnabled()) {
      logger.debug("removeFromPending: " + task);
    }
    synchronized (pendingList) {
      return pendingList.remove(task);
    }
  }

  /**
   * False with no active network, so callers treat that like a non-mobile link, with no radio
   * gating.
   */
  final boolean isMobileNetworkActive() {
    NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
    return ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE;
  }
  
  /**
   * Marks only tasks still unknown, so a task keeps the state from its first pass even if radioUp
   * changes later.
   */
  final void markRadioAwareTasks() {
      synchronized (queue) {
          for (QueuedTask task : queue) {
              if (task.getRadioAware() == (byte) RadioAwareState.RADIO_AWARE_UNKNOWN.ordinal()) {
                  task.setRadioAware(task.isRadioUp() ? (byte) RadioAwareState.RADIO_AWARE_RADIO_UP.ordinal() : (byte) RadioAwareState.NOT_RADIO_AWARE.ordinal());
              }
          }
      }
  }



  @Override
  public final void onAuthPending() {
    if (!ConnectionState.CONNECTED_AUTH_PENDING.equals(connectionState)) {
      connectionState = ConnectionState.CONNECTED_AUTH_PENDING;
    }
  }

  @Override
  public final void deliver(final PacketAddress source, Object token) {
    requireSourceAndToken(source, token);
    QueuedTask task = findTaskByToken(pendingList, token);
    if (TaggedLogger.isDebugEnabled()) {
      logger.debug("sendSucceeded. source: " + source + " token: " + token + " task: " + task);
    }
    if (task != null) {
      if (task.getResponseListener() != null) {
        task.getResponseListener().deliver(source, token);
      }
      // Tasks needing an ack stay in pendingList as WAIT_FOR_ACK until ackTask finds them; the
      // others finish here.
      if (task.getType().isAckRequired()) {
        task.setStatus(TaskStatus.WAIT_FOR_ACK);
      } else {
        task.setStatus(TaskStatus.DONE);
        removeFromPending(task);
      }
    }
  }

  @Override
  public final void deliver(final PacketAddress source, Object token, byte reasonCode) {
    requireSourceAndToken(source, token);
    // Serializes failure reports that carry the same token object.
    synchronized (token) {
      QueuedTask task = findTaskByToken(pendingList, token);
      if (TaggedLogger.isDebugEnabled()) {
        logger.debug("sendFailed. source: " + source + " token: " + token + " task: " + task + " reasonCode: " + reasonCode);
      }
      if (task != null) {
        // Read once per failure, since each isDue call counts an attempt.
        boolean isDue = task.isDue();
        removeFromPending(task);
        if (isDue) {
          if (task.getResponseListener() != null) {
            task.getResponseListener().deliver(source, token, reasonCode);
          }
          task.setStatus(TaskStatus.FAILED);
        } else {
          /*
           * Retry one more time. If isDue() == true then we've reached the retry limit.
           */
          task.getListener().onTaskRetry(task);
          addToQueue(task);
        }
      } else {
        logMissingTask(token);
      }
    }
  }

  /**
   * Only a change from RADIO_DOWN to RADIO_UP records radioUpTime and triggers processing. The
   * first report from UNDEFINED only sets the state.
   */
  public final void setRadioUp(final boolean radioUp) {
    boolean immediate = false;
    switch (radioState) {
      case UNDEFINED:
        radioState = radioUp ? RadioState.RADIO_UP : RadioState.RADIO_DOWN;
        break;
      case RADIO_UP:
        if (!radioUp) {
          radioUpTime = -1L;
          radioState = RadioState.RADIO_DOWN;
        }
        break;
      case RADIO_DOWN:
        if (radioUp) {
          radioState = RadioState.RADIO_UP;
          radioUpTime = System.currentTimeMillis();
          immediate = true;
        }
        break;
      default:
        if (TaggedLogger.isWarnEnabled()) {
          logger.warn("Unknown previouse radio state: " + radioState);
        }
        break;
    }

    if (immediate) {
      scheduleQueueProcessing(false);
    }
  }

  public final boolean submitTask(QueuedTask task) {
    return submitTaskDelayed(task, 0L);
  }

  /*
   * Submits the task after the delay time; a delay of zero or less queues it right away.
   */
  public final boolean submitTaskDelayed(QueuedTask task, long delay) {
    boolean triggerHandler = false;
    if (TaggedLogger.isTraceEnabled()) {
      logger.trace("[submitTaskDelayed]: " + task + ", delay: " + delay);
    }
    if (task != null) {
      if (delay <= 0L) {
        // Reset to NEW first; addToQueue then moves it to WAIT.
        task.reset();
        triggerHandler = addToQueue(task);
        if (TaggedLogger.isDebugEnabled()) {
          logger.debug("Trigger query processor task");
        }
        // Processing is scheduled even for a rejected duplicate. The add result becomes the
        // force-connect flag.
        scheduleQueueProcessing(triggerHandler);
      } else {
        task.reset();
        synchronized (timedLock) {
          // The duplicate check uses equals over the waiting timed tasks, not the map key.
          if (timedTasks.values().contains(task)) {
            if (TaggedLogger.isTraceEnabled()) {
              logger.trace("Submit delayed " + task + " ignored. Task is already in timed queue");
            }
            return triggerHandler;
          }
          // The token must be an Integer. The same value is the message arg that finds the task
          // when the delay ends.
          timedTasks.put((Integer) task.getToken(), task);
        }
        if (TaggedLogger.isInfoEnabled()) {
          logger.info("Submitting " + task + " to be executed after " + delay + " ms");
        }
        Message msg = handler.obtainMessageWithArg(EXECUTE_TIMED_TASK, (Integer) task.getToken());
        handler.sendMessageAtTime(msg, SystemClock.uptimeMillis() + delay);
        // True for any accepted timed task, whatever addToQueue later decides.
        triggerHandler = true;
      }
    }
    return triggerHandler;
  }

  /**
   * Update any task which is singleton (only single instance can be in queue at any given time) in the queue
   */
  public final boolean cancelSingletonTask(TaskType type, TaskStatus newStatus) {
    // Only types that allow radio up are singletons under equals, so the type alone identifies the
    // task.
    if(!type.isAllowRadioUp()) {
      throw new IllegalArgumentException("Only singleton task supported!");
    }
    QueuedTask foundTask = null;
    synchronized (queue) {
      for (QueuedTask task : queue) {
        if (type.equals(task.getType())) {
          foundTask = task;
          // Status is set before removal, and setting DONE notifies the task listener.
          task.setStatus(newStatus);
          break;
        }
      }
      // Removes only the first queued task of this type. Pending tasks are left alone.
      return foundTask != null ? queue.remove(foundTask) : false;
    }
  }

  public final boolean acknowledgeTask(Object token) {
    return ackTask(token);
  }

  /**
   * Completes the task with the given status, as ackTask does with DONE.
   */
  public final boolean finishTask(Object token, TaskStatus status) {
    boolean done = completeTask(queue, token, status)
        || completeTask(pendingList, token, status);
    if (!done && TaggedLogger.isDebugEnabled()) {
      logger.debug("finishTask failed to find task for token: " + token);
    }
    return done;
  }

  /**
   * The engine turns the task manager off while the device is dormant; leaving dormancy means the
   * radio is up.
   */
  public final void setEnabled(final boolean enabled) {
    setRadioUp(enabled);
  }

  @Override
  public final void onConnected() {
    if (!ConnectionState.CONNECTED.equals(connectionState)) {
      connectionState = ConnectionState.CONNECTED;
      // on transition CONNECTING -> CONNECTED we need to check if there are any tasks that are due to existing connection
      scheduleQueueProcessing(false);
    }
  }

  @Override
  public final void fail(final PacketAddress source, Object token) {
    requireSourceAndToken(source, token);
    QueuedTask task = findTaskByToken(pendingList, token);
    if (TaggedLogger.isDebugEnabled()) {
      logger.debug("sendTimedOut. source: " + source + " token: " + token + " task: " + task);
    }
    if (task != null) {
      // Same retry rule as onSendFailed, ending in TIMEOUT instead of FAILED.
      boolean isLastTry = task.isDue();
      removeFromPending(task);

      if (isLastTry) {
        if (task.getResponseListener() != null) {
          task.getResponseListener().fail(source, token);
        }
        task.setStatus(TaskStatus.TIMEOUT);
      } else {
        task.getListener().onTaskRetry(task);
        addToQueue(task);
      }
    } else {
      logMissingTask(token);
    }
  }

  public final boolean ackTask(Object token) {
    // The queue is searched before pendingList, and the first task with this token is completed
    // and removed.
    boolean done = completeTask(queue, token, TaskStatus.DONE)
        || completeTask(pendingList, token, TaskStatus.DONE);
    if (!done && TaggedLogger.isDebugEnabled()) {
      logger.debug("ackTask failed to find task for token: " + token);
    }
    return done;
  }

  @Override
  public final void onDisconnected() {
    if (!ConnectionState.NOT_CONNECTED.equals(connectionState)) {
      connectionState = ConnectionState.NOT_CONNECTED;
    }
  }

  @Override
  public final void onConnectFailed() {
  }

  /**
   * Always passes force-connect, so a connection is requested if the queue needs one.
   */
  public final void triggerQueueProcessing() {
    scheduleQueueProcessing(true);
  }
}
