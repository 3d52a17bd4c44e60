/*
 * Shows a small overlay view that counts incoming start commands and shows each one's DataType
 * text, hiding itself five seconds after the last command. onCreate inflates and attaches the
 * view. Every onStartCommand re-attaches the view if it is hidden, increments count and restarts
 * the NOTIFY_HIDE timer. NotifyHandler detaches the view and resets count through the
 * package-visible fields, and HeadTouchListener opens an activity on a tap.
 */
package com.pelvitec.vpnui.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;

public class NotifyHeadService extends Service {
	private static final TaggedLogger LOG = TaggedLogger
			.getInstance(NotifyHeadService.class);

	WindowManager windowManager = null;
	private TextView countView = null;
	private TextView countTextView = null;
	View headView = null;
	int count = 0;
	private Handler handler = null;
	private long hideDelayMs = 5000L;
	private WindowManager.LayoutParams layoutParams = null;
	/**
	 * Tracks whether headView is in the window manager, so start and destroy know whether to add
	 * or remove it.
	 */
	boolean viewAttached = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		count = 0;
		handler = new NotifyHandler(this);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		headView = inflater.inflate(R.layout.oc_notify_head, null);
		countView = (TextView) headView.findViewById(R.id.track_count);
		if (countView != null) {
			countView.setText("");
		}
		countTextView = (TextView) headView.findViewById(R.id.track_count_txt);
		if (countTextView != null) {
			countTextView.setText("");
		}

		headView.setOnTouchListener(new HeadTouchListener(this));

		windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		// TYPE_APPLICATION_OVERLAY is required for such windows from API level O, where TYPE_PHONE
		// is no longer allowed; NOT_FOCUSABLE and NOT_TOUCH_MODAL let input outside the view reach
		// the apps beneath it.
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.x = 0;
		layoutParams.y = 100;
		windowManager.addView(headView, layoutParams);
		viewAttached = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The view may already have been detached by NotifyHandler.
		if (headView != null && viewAttached) windowManager.removeView(headView);
		handler.removeMessages(NotifyHandler.NOTIFY_HIDE);
		headView = null;
		count = 0;
		countView = null;
		windowManager = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null only after onDestroy, so late start commands are ignored.
		if(windowManager == null) {
			return START_STICKY;
		}

		// A null intent comes from a sticky restart, and then nothing is shown or counted.
		if (intent != null) {
			if (!viewAttached) {
				windowManager.addView(headView, layoutParams);
				viewAttached = true;
			}
			String iconText = intent.getStringExtra("DataType");
			try {
				if (countView != null) {
					countView.setText("" + ++count);
					countTextView.setText(iconText);
					LOG.debug(" Data Shield Count " + count + " DataType "+iconText);
					// Restarting the timer means commands at 0 s and 3 s hide the view at 8 s.
					handler.removeMessages(NotifyHandler.NOTIFY_HIDE);
					handler.sendEmptyMessageDelayed(NotifyHandler.NOTIFY_HIDE, hideDelayMs);
				}
			} catch (Exception e) {
				Log.e("NotifyHeadService", "Error in updateCount ", e);
			}
		}
		return START_STICKY;
	}
}
