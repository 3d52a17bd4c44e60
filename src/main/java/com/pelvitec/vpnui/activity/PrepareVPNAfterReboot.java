/*
 * Asks for VPN consent when it is still needed, then closes itself. Each resume checks whether the
 * VPN is running or the permission dialog was already handled. If neither is true, it calls
 * VpnService.prepare and then either shows or builds the consent dialog, or skips straight to
 * onActivityResult with code 2 when no consent is needed. A VPNStatusReceiver registered for the
 * activity's lifetime calls onVpnEnabled, which dismisses that dialog. Granted results mark the
 * dialog as handled in VpnPreferences and start the engine service.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.util.VpnUtils;

public class PrepareVPNAfterReboot extends Activity implements VpnStateListener {
    static final TaggedLogger LOG = TaggedLogger.getInstance(PrepareVPNAfterReboot.class);
    private VPNStatusReceiver statusReceiver;
    /**
     * Holds the consent dialog built in onResume. onVpnEnabled dismisses it and drops the
     * reference, so a later resume builds a fresh one.
     */
    Dialog dialog;

    /**
     * Set in onCreate and used in onResume only as the Context for the logged preference lookup.
     */
    PrepareVPNAfterReboot self = null;

    @Override
    public final void onVpnEnabled() {
        // Callbacks that arrive while the activity is finishing are ignored, so a closing screen
        // never touches its dialog.
        if (!isFinishing()) {
            LOG.debug("onVPNEnabled");
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            dialog = null;
        }

    }

    @Override
    public final void onVpnDisabled(int reason) {
        // Only logs; the dialog, if any, is left as it is.
        if (!isFinishing()) {
            LOG.debug("onVPNDisabled");

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 0: {
                LOG.debug("Permission " + resultCode + ", intent " + data + ", action "
                        + (data != null ? data.getAction() : "") + ", data " + (data != null ? data.getExtras() : "")
                        + ", this " + this);
                if (resultCode == RESULT_OK) {
                    AppEvents.logContentView("VPN", "VPN_PermissionGranted");
                    LOG.info("VPN permission granted");

                    // Clear disable reasons
                    AppContext.clearDisableReason();

                    // Set flag in preferences that user allowed to use VPN
                    VpnPreferences.setVpnPermissionDialogHandled(this.getApplicationContext(), true);

                    // Start
                    Intent i = new Intent("com.pelvitec.asimov.ocengine.FAKESERVICE").setPackage(getPackageName());
                    startService(i);
                } else if (resultCode == RESULT_CANCELED) {
                    // A rejection returns before the finish call below, so the activity stays
                    // open. The handled flag stays unset, so the next onResume asks again.
                    LOG.info("VPN permission rejected");
                    AppEvents.logContentView("VPN", "VPN_PermissionRejected");
                    return;
                }
                break;

            }
            case 1: {
                LOG.debug("result is " + resultCode + " data is " + data);
                break;
            }
            case 2: {
                // Code 2 comes from onResume when prepare returned null, meaning consent already
                // exists. It does the granted work without the analytics event.
                if (resultCode == RESULT_OK) {
                    // Clear disable reasons
                    AppContext.clearDisableReason();
                    VpnPreferences.setVpnPermissionDialogHandled(this.getApplicationContext(), true);

                    Intent i = new Intent("com.pelvitec.asimov.ocengine.FAKESERVICE").setPackage(getPackageName());
                    startService(i);

                }
                break;
            }

            default:
                break;
        }
        // Every path except a rejected code 0 reaches this finish, including unknown codes and
        // non-OK results for codes 1 and 2.
        finish();
    }

    /**
     * The listeners hold this activity so dialog buttons can act on it. The enable and decline
     * pair are the ones handed to createVpnDialog in onResume.
     */
    private DialogInterface.OnClickListener enableVpnClickListener = new EnableVpnClickListener(this);
    private DialogInterface.OnClickListener declineVpnClickListener = new DeclineVpnClickListener(this);
    DialogInterface.OnClickListener enableAutoPvrClickListener = new EnableAutoPvrClickListener(this);
    DialogInterface.OnClickListener disableAutoPvrClickListener = new DisableAutoPvrClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusReceiver = new VPNStatusReceiver(this);
        // Registered on the application context here and unregistered with the same context in
        // onDestroy, so the receiver lives as long as this activity.
        statusReceiver.register(getApplicationContext());
        self = this;
        LOG.info("start vpn " + this);
    }

    @Override
    protected void onDestroy() {
        LOG.info("onDestroy " + this);
        super.onDestroy();

        statusReceiver.unregister(getApplicationContext());

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
        AppEvents.logContentView("VPN", "VPN_Prepare_After_Reboot");

        // Check if vpn is already running
        LOG.debug("onResume, isVPNEnabled:" + VpnUtils.isVpnRunning() + ", isVPNPermissionDialogHandled:"
                + VpnPreferences.isVpnPermissionDialogHandled(self));

        // Runs on every resume, so returning from the system consent screen re-checks. If the VPN
        // is already running or the dialog was handled, the activity just closes.
        if (!VpnUtils.isVpnRunning() && !VpnPreferences.isVpnPermissionDialogHandled(PrepareVPNAfterReboot.this)) {

            Intent intent = VpnService.prepare(this);

            if (intent != null) {
                AppEvents.logContentView("VPN", "VPN_PermissionRequested_inResume");

                // The permission has not been granted yet for VPN, display dialog to user
                if (dialog != null) {

                    // A dialog kept from an earlier resume is shown again; otherwise a new one is
                    // created through VPNBaseActivity.createVpnDialog with the enable and decline
                    // listeners.
                    dialog.show();
                } else {
                    dialog = VPNBaseActivity.createVpnDialog(enableVpnClickListener, declineVpnClickListener, this);
                }

            }
            else {
                onActivityResult(2, RESULT_OK, null);
            }
        }

        else {
            finish();
        }
    }
}
