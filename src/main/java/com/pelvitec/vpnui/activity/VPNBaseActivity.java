/*
 * Base activity for the VPN screens. onCreate registers a VPNStatusReceiver with the activity as
 * its listener, and onDestroy unregisters it. The options menu shows only the ids subclasses put
 * in visibleMenuIds. onStart shows a dialog chosen by the disable reason when the VPN is not
 * running. enableSavings gets VPN consent, then onActivityResult clears the disable reason, opens
 * the tunnel and starts the service. The static dialog factories are also used by other classes.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.datablocking.DataBlockingActivity;
import com.pelvitec.vpnui.networkmeasure.NetworkMeasureActivity;
import com.pelvitec.vpnui.profilingNprivacy.AppListActivity;
import com.pelvitec.vpnui.ssl.SSLActivity;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.util.VpnUtils;

import java.util.ArrayList;
import java.util.List;

public class VPNBaseActivity extends FragmentActivity implements
		VpnStateListener {
	private static final TaggedLogger log = TaggedLogger
			.getInstance(VPNBaseActivity.class);

	private VPNStatusReceiver statusReceiver;

	private MenuItem switchItem;
	/**
	 * VPN request dialog from onStart; onVpnEnabled dismisses and clears it.
	 */
	private Dialog dialog;

	/**
	 * Subclasses add menu ids here before the menu is created; any item not listed is hidden.
	 */
	protected List<Integer> visibleMenuIds = new ArrayList<Integer>();
	/**
	 * elapsedRealtime of the last option selection that was acted on, used for the 800 ms filter.
	 */
	private long lastOptionSelectTime = 0;

	private OnClickListener savingsClickListener = new EnableSavingsClickListener(this);
	private OnClickListener noClickListener = new NoOpClickListener(this);

	public static Dialog createVpnDialog(
			DialogInterface.OnClickListener listener,
			OnClickListener noClickListener, Activity ctx2) {

		return buildDialog(
				"Open Channel VPN",
				"Please allow Open Channel to create a VPN connection on the next screen to save battery, protect privacy and control data usage.",
				android.R.string.yes, listener, android.R.string.no,
				noClickListener, ctx2);
	}

	/**
	 * Shows the dialog at once and returns it. A button is added only when its text id is
	 * positive. The method returns null when the activity is finishing, so callers must allow for
	 * null.
	 */
	private static Dialog buildDialog(String title, String message,
			int yesText, OnClickListener yesClickListener, int noText,
			OnClickListener noClickListener, Activity parentActivity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				parentActivity);
		builder.setTitle(title).setMessage(message)
				.setIcon(R.drawable.oclauncher);

		if (yesText > 0) {
			builder.setPositiveButton(yesText, yesClickListener);
		}

		if (noText > 0) {
			builder.setNegativeButton(noText, noClickListener);
		}

		return parentActivity.isFinishing() ? null : builder.show();
	}

	/**
	 * Uses the app's own yes and no strings rather than the platform ones used by the VPN dialog.
	 */
	public static Dialog createStartupDialog(
			DialogInterface.OnClickListener listener,
			OnClickListener savingsClickListener, Activity ctx2) {
		return buildDialog(
				"Connect VPN at startup?",
				"Do you want to connect VPN and enable Open Channel when the phone starts up? You can change your selection in Open Channel Settings.",
				R.string.yes, listener, R.string.no, savingsClickListener, ctx2);
	}

	/**
	 * Dismisses the VPN request dialog once the VPN comes up. Clearing the field lets a later
	 * onStart build a new one.
	 */
	@Override
	public final void onVpnEnabled() {
		if (!isFinishing()) {
			log.debug("onVPNEnabled");

			if ((dialog != null) && dialog.isShowing()) {
				dialog.dismiss();
			}

			dialog = null;
		}
	}

	@Override
	public final void onVpnDisabled(int flag) {
		if (!isFinishing()) {
			log.debug("onVPNDisabled");
		}
	}

	public final void setSwitchVisible(boolean isVisible) {
		if (switchItem != null) {
			switchItem.setVisible(isVisible);
		}
	}

	public final void enableSavings() {
		try {
			log.debug("enableSavings");

			// A non-null intent means consent is still needed and the system screen is shown with
			// request code 0.
			Intent intent = VpnService.prepare(this.getApplicationContext());
			if (intent != null) {
				AppEvents.logContentView("VPN", "VPN_PermissionRequested");
				startActivityForResult(intent, 0);
			} else {
				// Consent is already held, so the result handler runs directly with code 2. That
				// path opens the tunnel without logging the permission-granted event. Any
				// exception here is only logged.
				onActivityResult(2, Activity.RESULT_OK, null);
			}
		} catch (Exception ex) {
			if (TaggedLogger.isErrorEnabled()) {
				log.errorFromThrowable(ex);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.debug("onActivityResult in VPNBaseActivity: result ok:"
				+ (resultCode == Activity.RESULT_OK));

		// Code 0 is the system consent screen, code 2 is the direct path from enableSavings, and
		// code 1 is only logged. Other codes are ignored.
		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				AppEvents.logContentView("VPN", "VPN_PermissionGranted");
				try {
					// The disable reason is cleared before the tunnel opens, so a later onStart
					// does not see the old reason. Any failure in these steps is only logged.
					AppContext.clearDisableReason();

					ServiceApiManager.getInstance().openVpnTunnel();

					Intent intent = new Intent(
							"com.pelvitec.asimov.ocengine.FAKESERVICE").setPackage(getPackageName());

					startService(intent);

				} catch (Exception x) {
					if (TaggedLogger.isErrorEnabled()) {
						log.errorFromThrowable(x);
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// A refusal only logs; the dialog in onStart offers the request again on a later
				// start.
				log.info("VPN permission rejected");
				AppEvents.logContentView("VPN", "VPN_PermissionRejected");
			}
			break;
		case 1:
			log.debug("result is " + resultCode + " data is " + data);
			break;
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				try {
					AppContext.clearDisableReason();

					ServiceApiManager.getInstance().openVpnTunnel();

					Intent intent = new Intent(
							"com.pelvitec.asimov.ocengine.FAKESERVICE").setPackage(getPackageName());

					startService(intent);

				} catch (Exception x) {
					if (TaggedLogger.isErrorEnabled()) {
						log.errorFromThrowable(x);
					}
				}

			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("onCreate");
		// Registered on the application context; onDestroy must unregister with the same context.
		statusReceiver = new VPNStatusReceiver(this);
		statusReceiver.register(getApplicationContext());

		// Setup is marked complete the first time a certificate is found installed.
		if (!VpnPreferences.isOcSetupComplete(this)) {
			if (VpnUtils.isCertInstalled()) {
				VpnPreferences.setOcSetupComplete(this);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		log.debug("onCreateOptionsMenu");

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.main, menu);
		switchItem = menu.findItem(R.id.myswitch);
		// The switch item shows the progress layout as its action view; setSwitchVisible toggles
		// it later.
		switchItem.setActionView(R.layout.progress);

		boolean showMoreSettings = VpnPreferences.isMoreSettings(this.getApplicationContext());

		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			int id = item.getItemId();
			if (!visibleMenuIds.contains(id)) {
				item.setVisible(false);
				continue;
			}
			// These four ids are shown whenever they are listed. Other listed ids also need more
			// settings on. Example: profiling in visibleMenuIds with more settings off is hidden.
			if (id == R.id.myswitch || id == R.id.action_settings
					|| id == R.id.action_feedback
					|| id == R.id.dataBlocking) {
				item.setVisible(true);

			} else {
				item.setVisible(showMoreSettings && visibleMenuIds.contains(id));
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		log.debug("onDestroy");
		statusReceiver.unregister(getApplicationContext());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// 800 ms filter for fast options selection
		if (SystemClock.elapsedRealtime() - lastOptionSelectTime < 800) {
			ret = super.onOptionsItemSelected(item);
		} else {
			lastOptionSelectTime = SystemClock.elapsedRealtime();
			// Handle item selection

			switch (item.getItemId()) {
			// Settings, feedback, profiling and privacy return true at once. The remaining cases
			// break and return the superclass result.
			case R.id.action_settings:
				startActivity(new Intent(getApplicationContext(),
						BatterySettings.class));
				return ret;

			case R.id.action_feedback:
				startActivity(new Intent(getApplicationContext(),
						FeedbackActivity.class));
				return ret;
			case R.id.profiling:
				AppListActivity.open(this, TYPE.Profiling);
				return ret;
			case R.id.privacy:
				AppListActivity.open(this, TYPE.Privacy);
				return ret;
			case R.id.ssl_option:
				startActivity(new Intent(this, SSLActivity.class));
				break;
			case R.id.ad_block_option:
				startActivity(new Intent(this, AdActivity.class));
				break;
			case R.id.networkMeasure:
				startActivity(new Intent(this, NetworkMeasureActivity.class));
				break;
			case R.id.dataBlocking:
				startActivity(new Intent(this, DataBlockingActivity.class));
				break;
			default:
			}
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		log.debug("onPause");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		log.debug("onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		log.debug("onStart");

		// Disable reason 1 shows the disabled dialog on each start without storing it. Reason 4
		// shows the VPN request dialog only when none is showing, and stores it so onVpnEnabled
		// can dismiss it.
		if (!VpnUtils.isVpnRunning()) {
			int flag = VpnUtils.getDisableReason();

			if (flag == 1) {
				buildDialog("Open Channel Disabled",
						"Enable Open Channel to continue saving battery.",
						android.R.string.yes, savingsClickListener,
						android.R.string.no, noClickListener, VPNBaseActivity.this);
			} else if (flag == 4 && ((dialog == null) || !dialog.isShowing())) {
				dialog = createVpnDialog(savingsClickListener, noClickListener, VPNBaseActivity.this);
			}
		}
	}

	/**
	 * The cancel button uses the platform cancel string; the uninstall button uses the app's own
	 * string.
	 */
	public static Dialog createUninstallCertDialog(
			DialogInterface.OnClickListener uninstallClickListener,
			OnClickListener cancelClickListener, Activity ctx2) {

		final String message = "Uninstalling will lead to lower battery life and less complete privacy protection and mobile data control. Without uninstalling, you can control which apps the certificate is used for by "
				+ "selecting Manage Applications or Manage Sites";
		return buildDialog("Do you want to uninstall the security certificate?",
				message, R.string.button_uninstall, uninstallClickListener,
				android.R.string.cancel, cancelClickListener, ctx2);
	}
}
