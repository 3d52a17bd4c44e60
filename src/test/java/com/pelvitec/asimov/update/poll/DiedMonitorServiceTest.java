package com.pelvitec.asimov.update.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiedMonitorServiceTest {
	/** The engine's binder; the framework calls its death recipient when the engine's process dies. */
	static final class EngineBinder extends Binder {
		IBinder.DeathRecipient recipient;

		@Override
		public void linkToDeath(IBinder.DeathRecipient r, int flags) {
			recipient = r;
		}
	}

	@Test
	public void aDiedEngineBinderLeadsToTheOcEngineBroadcast() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.pelvitec.asimov.action.DIEDMONITOR_START").setPackage(app.getPackageName());
		IDiedMonitor monitor = DiedMonitorStub.asInterface(Robolectric.buildService(DiedMonitorService.class, bind).create().get().onBind(bind));
		EngineBinder engine = new EngineBinder();
		monitor.setBinder(engine);
		monitor.setBlocked(true);

		engine.recipient.binderDied();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals("android.intent.action.OC_ENGINE", sent.get(0).getAction());
		assertEquals(app.getPackageName(), sent.get(0).getPackage());

		// an engine that registers again within the 2 s is not restarted
		engine.recipient.binderDied();
		monitor.setBinder(new EngineBinder());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
	}
}
