/*
 * Presents the agreement screen the user passes before the VPN is set up. Tapping agree records
 * the agreement in VpnPreferences, asks the system for VPN consent through VpnService.prepare and
 * starts the engine service. The two underlined text links open PrivacyPolicyTerms on the matching
 * tab. Once consent is granted, onActivityResult clears the disable reason, opens the tunnel
 * through ServiceApiManager and moves on to certificate installation or the home screen, then
 * closes itself.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.util.VpnUtils;

public class OC extends Activity implements View.OnClickListener {
    private static final TaggedLogger LOG = TaggedLogger.getInstance(OC.class);

    /**
     * Passes either "privacy_policy" or "terms_of_service" as the type extra. PrivacyPolicyTerms
     * selects its terms tab only for the latter value.
     */
    private void openDocument(String type) {
        Intent intent = new Intent(getApplicationContext(), PrivacyPolicyTerms.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agree_button:
                VpnPreferences.setVpnTermsAgreed(getApplicationContext());            
                LOG.info("start vpn prepare");
                // prepare returns an Intent for the system consent dialog when permission is still
                // needed, and null when it is already granted. In the null case, onActivityResult
                // is called directly with request code 0 and RESULT_OK, so both paths share the
                // same follow-up.
                Intent intent = VpnService.prepare(this);
                if (intent != null) {
                    startActivityForResult(intent, 0);
                } else {
                    onActivityResult(0, RESULT_OK, null);
                }                
                // setPackage limits resolution of this action Intent to a service inside this
                // app's own package.
                startService(new Intent("com.pelvitec.asimov.ocengine.FAKESERVICE").setPackage(getPackageName()));
                break;
            case R.id.read_privacy_text:
                openDocument("privacy_policy");
                break;
            case R.id.read_terms_text:
                openDocument("terms_of_service");
                break;
            default:
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oc);

        Button agree = (Button) findViewById(R.id.agree_button);
        agree.setOnClickListener(this);

        // By id, read_terms_text is held in the variable named policy and read_privacy_text in
        // terms. onClick dispatches by view id, so the variable names have no effect on which
        // document opens.
        TextView policy = (TextView) findViewById(R.id.read_terms_text);
        // ORing in UNDERLINE_TEXT_FLAG keeps the view's existing paint flags while drawing the
        // text underlined, like a link.
        policy.setPaintFlags(policy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        policy.setOnClickListener(this);

        TextView terms = (TextView) findViewById(R.id.read_privacy_text);
        terms.setPaintFlags(terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        terms.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
        AppEvents.logContentView("Provisioning",	 "Prov_Install");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0: {
                // Any other result, such as a cancelled consent dialog, leaves this screen open
                // with no tunnel opened.
                if (resultCode == RESULT_OK) {
                    AppContext.clearDisableReason();
                    // A failure to open the tunnel is only printed, and the navigation below still
                    // happens.
                    try {
                        ServiceApiManager.getInstance().openVpnTunnel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    Intent i = new Intent();
                    // Without an installed certificate the user goes to InstallCertificate first;
                    // otherwise they go straight to HomeScreen.
                    if (!VpnUtils.isCertInstalled()) {
                        i.setClass(getApplicationContext(), InstallCertificate.class);
                    }
                    else {
                        i.setClass(getApplicationContext(), HomeScreen.class);
                    }
                    
                    
                    startActivity(i);

                    // Finishing removes this screen, so pressing back from the next screen does
                    // not return to the agreement.
                    finish();
                    
                }
                break;
            }     
            case 1: {
                // Request code 1 is only logged here, with no further action.
                LOG.debug("result is " + resultCode + " data is "+ data);
                break;
            }

         }

    }



}
