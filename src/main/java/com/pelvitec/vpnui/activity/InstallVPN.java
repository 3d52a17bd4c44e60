package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.facebook.AppEventsLogger;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.VpnUtils;

/**
 * Asks the user to enable the VPN and moves on to the next screen once it is
 * enabled.
 */
public class InstallVPN extends Activity implements View.OnClickListener, VpnStateListener {
    private static final TaggedLogger LOG = TaggedLogger.getInstance(InstallVPN.class);
    
    // UI elements and Broadcast receiver
    ProgressBar progressBar = null;
    Handler handler = null;
    Button     enableButton = null;
    VPNStatusReceiver vpnStatusReceiver = null;
    
    /* (non-Javadoc)
     * @see VpnStateListener#onVpnEnabled()
     */
    @Override
    public final void onVpnEnabled() {
    	// Posting after finishing would start the next screen a second time. Removing any pending
    	// message 1 first means the delayed fallback from onActivityResult does not fire again.
    	if(!this.isFinishing()){
    		handler.removeMessages(1);
    		handler.sendEmptyMessage(1);
    	}
    }

    /* (non-Javadoc)
     * @see VpnStateListener#onVpnDisabled(int)
     */
    @Override
    public final void onVpnDisabled(int disabledReason) {
    }


    // helper function
    
    public final void openNextScreen(){
		// Goes to certificate installation while no certificate is installed; otherwise goes
		// straight to the home screen and logs registration.
		Intent intent = new Intent();
		if (!VpnUtils.isCertInstalled()) {
		    intent.setClass(InstallVPN.this.getApplicationContext(),InstallCertificate.class);
		} else {
		    intent.setClass(InstallVPN.this.getApplicationContext(),HomeScreen.class);
		    AppEvents.logRegistration();
		    
		}
		startActivity(intent);
	    finish();    	
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 0:
				// The request code 0 path is reached both from the VPN consent dialog and directly
				// from onClick.
				if (resultCode == RESULT_OK) {
					AppContext.clearDisableReason();
					// start fake ocengineservice
					startService(new Intent(
							"com.pelvitec.asimov.ocengine.FAKESERVICE").setPackage(getPackageName()));
					enableButton.setEnabled(false);
					enableButton.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					long delay;
					// Message 1 is a fallback in case no VPN-enabled broadcast arrives: 5 s on
					// Wi-Fi, 60 s otherwise. onVpnEnabled replaces it with an immediate message.
					if (VpnUtils.isWifiConnected(getApplicationContext())) {
						delay = 5000;
					} else {
						delay = 60000;
					}
					handler.sendEmptyMessageDelayed(1, delay);
				}

				break;
			case 1:
				LOG.debug("result is " + resultCode + " data is " + data);
				break;
			default:
				break;
		}
	}
	 
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.enable_vpn_button:
				// enable VPN
				LOG.info("start vpn");
				// VpnService.prepare returns null when this app already holds VPN consent, so no
				// dialog is needed.
				Intent startVpnIntent = VpnService.prepare(this);
				if (startVpnIntent != null) {
					startActivityForResult(startVpnIntent, 0);
				} else {
					// already prepared.
					onActivityResult(0, RESULT_OK, null);
				}
				break;
			default:
				break;
		}
	}

	
	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState
	 *            If the activity is being re-initialized after previously being
	 *            shut down then this Bundle contains the data it most recently
	 *            supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it
	 *            is null.</b>
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
	super.onCreate(savedInstanceState);

	setContentView(R.layout.activity_install_vpn);
	
	// Cancel the notification with id 0
	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	// Clears notification id 0 when this screen opens.
	notificationManager.cancel(0);
	
	enableButton = (Button)findViewById(R.id.enable_vpn_button);

	// associate the hook on the enable button
	enableButton.setOnClickListener(this);
	progressBar = (ProgressBar)findViewById(R.id.progress);

	handler = new InstallVpnHandler(this);

	// Vpn Status Receiver
	vpnStatusReceiver = new VPNStatusReceiver(this);
	// Registered on the application context; onDestroy must unregister with that same context.
	vpnStatusReceiver.register(getApplicationContext());
}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		handler.removeMessages(1);
		vpnStatusReceiver.unregister(getApplicationContext());
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
	    super.onResume();
	    AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}
}
