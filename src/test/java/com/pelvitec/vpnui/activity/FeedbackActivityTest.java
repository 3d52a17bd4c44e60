package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.pelvitec.app.EngineBinding;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.remoteservice.FeedbackForm;
import com.pelvitec.vpnui.remoteservice.FeedbackServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
	Application app;
	FeedbackServer dashboard;

	@Before
	public void setUp() throws Exception {
		app = EngineBinding.fresh();
		dashboard = new FeedbackServer(0);
		FeedbackForm.url = dashboard.url();
	}

	@After
	public void tearDown() {
		dashboard.stop();
	}

	/** Opened from the home screen's menu, filled in and sent with the layout's submit button. */
	FeedbackActivity send(Intent open, String email, String text) {
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
		((EditText) f.findViewById(R.id.editTextFeedbackEmail)).setText(email);
		((EditText) f.findViewById(R.id.editTextFeedback)).setText(text);
		f.findViewById(R.id.submitbutton).performClick();
		// the screen stays open when there is nothing to send, so the user can still write it
		assertEquals(!text.isEmpty(), f.isFinishing());
		return f;
	}

	void waitForPosts(int n) throws InterruptedException {
		for (int i = 0; i < 500 && dashboard.remarks().size() < n; i++) Thread.sleep(10);
	}

	@Test
	public void typedFeedbackReachesTheDashboardEmptyIsRefusedOfflineWaitsForTheNetwork() throws Exception {
		Intent open = EngineBinding.fromMenu(R.id.action_feedback);

		send(open, "me@example.com", "");
		assertEquals("Please input the feedback.", ShadowToast.getTextOfLatestToast());

		send(open, "me@example.com", "The data tab is great");
		assertEquals("Sending the feedback.", ShadowToast.getTextOfLatestToast());
		waitForPosts(1);
		assertEquals("The data tab is great", dashboard.remarks().get(0));
		JSONObject post = dashboard.posts().get(0);
		assertEquals("me@example.com", post.getString("email"));
		assertEquals("com.pelvitec.oc", post.getString("package")); // the service's profile
		FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
		assertEquals("me@example.com", ((EditText) again.findViewById(R.id.editTextFeedbackEmail)).getText().toString()); // kept for next time

		// no network: kept until PostDataReceiver hears of a connection
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		send(open, "me@example.com", "Sent later");
		Thread.sleep(300);
		assertEquals(1, dashboard.remarks().size());
		shadowOf(cm).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		waitForPosts(2);
		assertEquals("Sent later", dashboard.remarks().get(1));
	}
}
