/*
 * Opens DataBlockingActivity when the floating head view is tapped.
 */
package com.pelvitec.vpnui.service;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.pelvitec.vpnui.datablocking.DataBlockingActivity;

final class HeadTouchListener implements View.OnTouchListener {
	final NotifyHeadService service;
	private boolean clickPending;

	HeadTouchListener(NotifyHeadService service1) {
		service = service1;
		clickPending = true;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		boolean handled = true;
		// Returning true on ACTION_DOWN is what keeps the rest of the gesture coming to this
		// listener.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			clickPending = true;
			break;
		// Moving does not cancel the click, so a drag still opens the activity when the finger
		// lifts.
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			if (clickPending) {
				try {
					Intent intent = new Intent(service.getApplicationContext(), DataBlockingActivity.class);
					// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP
					// with SINGLE_TOP reuses an existing instance.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
					service.startActivity(intent);
				} catch (Exception e) {
				}
			}
			clickPending = false;
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
}
