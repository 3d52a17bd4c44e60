package com.pelvitec.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.crypto.TaggedLogger;

/**
 * Runs messages on a looper through one hook, doHandle, with each message code named by
 * describeWhat for the log.
 */
public abstract class MessageDispatcher {
	private final TaggedLogger log;
	private final Handler handler;

	protected MessageDispatcher(Looper looper, TaggedLogger log) {
		this.log = log;
		this.handler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				if (TaggedLogger.isFineTraceEnabled()) {
					MessageDispatcher.this.log.fineTrace("Handling " + describeWhat(msg.what));
				}
				doHandle(msg);
			}
		};
	}

	protected abstract String describeWhat(int what);

	protected abstract void doHandle(Message msg);

	public Handler getHandler() {
		return handler;
	}

	public Message obtainMessageWithObject(int what, Object obj) {
		return handler.obtainMessage(what, obj);
	}

	public Message obtainMessageWithArg(int what, int arg1) {
		return handler.obtainMessage(what, arg1, 0);
	}

	public boolean sendEmptyMessage(int what) {
		return handler.sendEmptyMessage(what);
	}

	public boolean sendEmptyMessageAfter(int what, long delayMs) {
		return handler.sendEmptyMessageDelayed(what, delayMs);
	}

	public boolean sendMessage(Message msg) {
		return handler.sendMessage(msg);
	}

	public boolean sendMessageAtTime(Message msg, long uptimeMs) {
		return handler.sendMessageAtTime(msg, uptimeMs);
	}

	public void removeMessages(int what) {
		handler.removeMessages(what);
	}

	public void removeMessages(Runnable r) {
		handler.removeCallbacks(r);
	}

	public boolean hasPendingMessage(int what) {
		return handler.hasMessages(what);
	}

	public boolean postRunnable(Runnable r) {
		return handler.post(r);
	}

	public boolean postAtFront(Runnable r) {
		return handler.postAtFrontOfQueue(r);
	}
}
