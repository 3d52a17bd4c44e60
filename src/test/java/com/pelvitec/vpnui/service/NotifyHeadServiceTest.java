package com.pelvitec.vpnui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.pelvitec.oc.R;
import com.pelvitec.vpnui.datablocking.DataBlockingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotifyHeadServiceTest {

	@Test
	public void eachBlockCountsOnTheFloatingHeadWhichHidesAndWhoseTapOpensDataBlocking() {
		Application app = RuntimeEnvironment.getApplication();
		// the intent OCEngineHandler starts it with for each block report
		Intent block = new Intent(app, NotifyHeadService.class).putExtra("DataType", "Ads");
		ServiceController<NotifyHeadService> ctl = Robolectric.buildService(NotifyHeadService.class, block).create().startCommand(0, 1);
		ctl.withIntent(new Intent(block).putExtra("DataType", "trackers")).startCommand(0, 2);
		NotifyHeadService head = ctl.get();
		assertEquals("2", ((TextView) head.headView.findViewById(R.id.track_count)).getText().toString());
		assertEquals("trackers", ((TextView) head.headView.findViewById(R.id.track_count_txt)).getText().toString());

		head.headView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		head.headView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(DataBlockingActivity.class.getName(), open.getComponent().getClassName());
		assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(!head.viewAttached);
	}
}
