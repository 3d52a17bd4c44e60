/*
 * Guides the user through installing the CA certificate and tracks whether that install has
 * succeeded. Clicking the install button posts message 2 to a handler that runs on its own
 * HandlerThread. The screen-lock dialog's onConfirm callback launches the CA install intent from
 * ServiceApiManager with request code 1. Success is detected in either onActivityResult or
 * onResume. The certInstalled flag makes the success steps run at most once: hide the button, show
 * progress, drop the status receiver, record the install, post delayed message 1 and notify. The
 * static caStatus is shared with HomeScreen, which sets it to CA_INSTALLED_AND_VALID.
 */
package com.pelvitec.vpnui.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.security.KeyChain;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.cert.CertificateUtils;
import com.pelvitec.asimov.control.CaManager;
import com.pelvitec.asimov.ocengine.notification.OCNotificationManager;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.util.VpnUtils;
import com.pelvitec.vpnui.views.ScreenLockCallback;
import com.pelvitec.vpnui.views.ScreenLockInfoDialogFragment;

/**
 * Guides the user through installing the security certificate.
 */
public class InstallCertificate extends FragmentActivity implements View.OnClickListener, ScreenLockCallback { 

    private static final TaggedLogger LOG = TaggedLogger.getInstance(InstallCertificate.class);
    
    /**
     * Starts as CA_STATE_UNKNOWN. HomeScreen.shouldPromptCertificate writes CA_INSTALLED_AND_VALID
     * here when it finds the certificate installed and valid.
     */
    public static CaState caStatus = CaState.CA_STATE_UNKNOWN;
    private Button installButton = null;	/** Button to initiate CA installation */
    ProgressBar progressBar =null;

    /**
     * Null until onCreate binds it to the HandlerThread's looper, so messages sent to it run off
     * the main thread.
     */
    Handler handler =null;
    private boolean screenLockKept = false;

    boolean caPending = false;
    private HandlerThread handlerThread = null;
    /**
     * Kept so onConfirm can cancel an earlier hint before showing a new one, and so request code
     * 1's result can cancel it once the install dialog returns.
     */
    private Toast toast = null;
    /**
     * Guards the success path shared by onResume and the request-code-1 result, so that path runs
     * once even if both see success.
     */
    private boolean certInstalled = false;
    
    // UI elements and Broadcast receiver
    
    private final BroadcastReceiver statusReceiver = new CertificateStatusReceiver(this);

    // Shows the reinstall dialog for an invalid CA, or the screen lock dialog otherwise
    static void showInstallDialog(InstallCertificate activity) {
    	// The reinstall dialog is shown only when CaManager reports the CA certificate invalid.
    	// Otherwise the screen-lock info dialog is shown, and its OK leads to onConfirm.
    	if (CaManager.getInstance().isCaCertInvalid()) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    		builder.setMessage(R.string.ca_reinstall_dialog_msg);
    		builder.setTitle(R.string.ca_reinstall_dialog_title);
    		builder.setPositiveButton("OK", new InstallCertClickListener(activity));
    		builder.create().show();
    	} else {
    		AppEvents.logContentView("Provisioning", "Prov_Cert_ScreenLock_Not_Set_Dialog");
    		new ScreenLockInfoDialogFragment().show(activity.getSupportFragmentManager(), "SCREEN_LOCK_MORE_DIALOG");
    	}
    }

    /**
     * Called both on the success paths and again from onDestroy, so the second call can find the
     * receiver already unregistered. That exception is swallowed.
     */
    private void unregisterStatusReceiver(){
    	try{
    		unregisterReceiver(statusReceiver);
    	}catch(Exception e){
    		// ignore. called when not registered.
    	}
    }

    public final void openHomeScreen() {
    	LOG.debug("InstallCertificate callHomeScreen.");
		AppEvents.logRegistration();
    	Intent intent1 = new Intent(getApplicationContext(),HomeScreen.class);
        startActivity(intent1);
        // Finishing removes this screen from the back stack once HomeScreen has been started.
        finish();		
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install_certificate);
		installButton = (Button) findViewById(R.id.install_certificate);
		installButton.setText(R.string.start_installation);
		installButton.setOnClickListener(this);
		progressBar = (ProgressBar)findViewById(R.id.progress);
	    progressBar.setVisibility(View.GONE);
	    handlerThread = VpnUtils.startHandlerThread("InstallCertificateHandler");
	    // The thread must be started before the handler is built, because the handler needs its
	    // looper. onDestroy quits the thread.
	    handler = new InstallCertHandler(this, handlerThread.getLooper());
	    // Unregistered again on the success paths and in onDestroy.
	    IntentFilter filter = new IntentFilter(KeyChain.ACTION_TRUST_STORE_CHANGED);
	    filter.addAction(KeyChain.ACTION_KEYCHAIN_CHANGED);
	    // Listens for trust-store and keychain change broadcasts until a success path or onDestroy
	    // unregisters it.
	    VpnUtils.registerAppReceiver(this, statusReceiver, filter);
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	unregisterStatusReceiver();
    	if (handlerThread != null) {
		    handlerThread.quit();
		}
    	super.onDestroy();
    }
    

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
		AppEvents.logContentView("Provisioning", "Prov_Install_Cert_Instructions");
		LOG.debug("InstallCertificate onresume");

		/*
		 * check status in order to verify whether certificate has been
		 * installed.
		 */
		if (!certInstalled) {
			// Runs on every resume until certInstalled is set, and always before the CaManager
			// check.
			CertificateUtils.refreshIssuers();

			// Unlike the request-code-1 path, this does not depend on a result code. It succeeds
			// whenever CaManager reports the VPN UI available and the CA certificate not invalid.
			if (CaManager.getInstance().isVpnUiAvailable()
					&& !CaManager.getInstance().isCaCertInvalid()) {
				LOG.debug("InstallCertificate result is OK.");

				// update UI
				AppEvents.logContentView("Provisioning",
						"Prov_Cert_Dialog_OK_Clicked");
				installButton.setEnabled(false);
				installButton.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				unregisterStatusReceiver();
				
				VpnPreferences.setCertInstalled(this);
				// Message 1 is posted with a 4000 ms delay, while the progress bar stays visible.
				handler.sendEmptyMessageDelayed(1, 4000L);
				if (CaManager.getInstance().isVpnUiAvailable()) {
					OCNotificationManager.getInstance().onCaInstalled();
				}
				try {
					ServiceApiManager.getInstance().setRootCaStatus(true);
				} catch (Exception e) {
					LOG.errorWithThrowable("Error in setOCRootCAStatus()", e);
				}
				// Set last, so a failure in setRootCaStatus above does not stop the success path from
				// being marked done.
				certInstalled = true;
			}
		}

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AppEvents.logContentView("Foreground",
				"Entering_Install_Certificate_Screen");
	     // onStart runs before onResume, so the progress bar starts hidden on each return. It
	     // becomes visible again only if a success path runs.
	     progressBar.setVisibility(View.GONE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppEvents.logContentView("Background", "Leaving_Install_Certificate_Screen");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Code 1 is the request onConfirm uses for the CA install intent. Codes 3 and 0 are also
	// handled, and any other code is ignored.
	switch (requestCode) {

	case 1:
	    if (toast != null) {
		toast.cancel();
		toast = null;
	    }
	    // Both conditions must hold: an OK result after success has already been recorded does not
	    // repeat the success steps.
	    if (resultCode == RESULT_OK && !certInstalled) {
		AppEvents.logContentView("Provisioning", "Prov_Cert_Dialog_OK_Clicked");
		
	        installButton.setEnabled(false);
	        installButton.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		unregisterStatusReceiver();
		VpnPreferences.setCertInstalled(this);
		CertificateUtils.refreshIssuers();
		handler.sendEmptyMessageDelayed(1, 4000L);
		if (CaManager.getInstance().isVpnUiAvailable()) {
		    OCNotificationManager.getInstance().onCaInstalled();
		}
		certInstalled = true;
	    } else if (resultCode == RESULT_CANCELED) {
		AppEvents.logContentView("Provisioning", "Prov_Cert_Dialog_Cancel_Clicked");
	    }
	    // Runs for every result of request 1, including a cancel. It reports true only when
	    // CaManager shows the VPN UI available and the CA certificate not invalid, and false
	    // otherwise.
	    try {
		if (CaManager.getInstance().isVpnUiAvailable() && 
			!CaManager.getInstance().isCaCertInvalid())
		    ServiceApiManager.getInstance().setRootCaStatus(true);
		else
		    ServiceApiManager.getInstance().setRootCaStatus(false);
	    } catch (Exception e) {
		LOG.errorWithThrowable("Error in setOCRootCAStatus()", e);
	    }
	    break;

	case 3:
	    if (resultCode == RESULT_OK) {
	    		
	        // When the CA certificate is still invalid after an OK result, an ongoing notification
	        // with id 124 is posted. Tapping it reopens this activity on top of its parent back
	        // stack.
	        if( CaManager.getInstance().isCaCertInvalid() ){
	        	 NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
	        	  builder.setContentTitle(getResources().getString(R.string.ca_reinstall_notify_title));
	        	  builder.setContentText(getResources().getString(R.string.ca_reinstall_notify_msg));
	        	  builder.setTicker(getResources().getString(R.string.ca_reinstall_notify_title));
	        	   
	        	  Intent i = new Intent(getApplicationContext(), InstallCertificate.class);
	        	   
	        	  TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
	        	  // Adds the back stack for the Intent (but not the Intent itself)
	        	  stackBuilder.addParentStack(InstallCertificate.class);
	        	   
	        	  // Adds the Intent that starts the Activity to the top of the stack
	        	  stackBuilder.addNextIntent(i);
	        	  // FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and replaces
	        	  // its extras, rather than creating a second one.
	        	  PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
	        	    0,
	        	    PendingIntent.FLAG_UPDATE_CURRENT
	        	  );
	        	  builder.setContentIntent(resultPendingIntent);
	        	  builder.setSmallIcon(R.drawable.ocwhite);
	        	  int nID = 124;
	        	  builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
	        	  // Being ongoing, the notification cannot be swiped away, and auto-cancel removes
	        	  // it when tapped.
	        	  builder.setOngoing(true);
	        	  builder.setAutoCancel(true);
	        	   
	        	  Notification notif = builder.build();
	        	  NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        	  notificationManager.notify(nID, notif); 
	        	
	        }else{
	        	// Otherwise the same message 2 is posted that the install button sends.
	        	handler.sendEmptyMessage(2);
	        }
	    }

	    break;
	 case 0 :
		 LOG.debug("result is "+resultCode+" data is "+data);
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

	case R.id.install_certificate:
	    try {
		AppEvents.logContentView("Provisioning", "Prov_Install_Cert_Clicked");
		LOG.info("installCA");
		// The click only posts message 2 to the background handler. The system install intent is
		// started later, from onConfirm.
		handler.sendEmptyMessage(2);
	    } catch (Exception e) {
		LOG.errorWithThrowable("Error in Install CA", e);
	    }
	    break;

	default:
	    break;
	}
    }

	// Callback that will be called when OK (save) is pressed on the Screen Lock dialog
	@Override
	public final void onConfirm() {
		LOG.info("==== User wants to keep screen lock");

		if (toast != null) {
			toast.cancel();
		}
		// The hint is shown before the install intent is started, so it appears over the system
		// dialog. The request-code-1 result clears it.
		toast = Toast.makeText(getApplicationContext(),
				"Press OK to install the security certificate",
				Toast.LENGTH_LONG);
		toast.show();

		try {
			AppEvents.logContentView("Provisioning", "Prov_Install_Cert_To_System");
			Intent installCAIntent = ServiceApiManager.getInstance()
					.getCaInstallIntent();
			LOG.info("install CA return " + installCAIntent);
			// A null intent is only logged as an event. The button stays enabled, so the user can
			// try again.
			if (installCAIntent == null) {
				AppEvents.logContentView("Provisioning", "Prov_Ca_Intent_Null");
			} else {
				startActivityForResult(installCAIntent, 1);
			}
		} catch (Exception e) {
			LOG.errorWithThrowable("Error in Install CA", e);
		}

}

	// Callback that will be called when Cancel is pressed on the Screen Lock dialog
	@Override
	public final void onCancel() {
		// Only logs. No install intent is started on this path.
		LOG.info("==== User wants to reset screen lock");
	}
	
	

}
