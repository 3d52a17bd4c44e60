/*
 * Displays the terms and conditions from a bundled asset page in a WebView, with back and agree
 * buttons. Agree opens InstallVPN and leaves this screen on the back stack; back behaves like the
 * system back key.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.facebook.AppEventsLogger;
import com.pelvitec.oc.R;

public class ReadTerms extends Activity implements View.OnClickListener {

    
    WebView webView;
    Button agreeButton;
    Button backButton;
    
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch(v.getId()) {
        case R.id.back: 
            onBackPressed();
            break;
        case R.id.agree: 
            // This activity is not finished here, so pressing back from InstallVPN returns to the
            // terms.
            intent = new Intent(this, InstallVPN.class);
            startActivity(intent);
            break;
        default:
        }
        
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_terms);

        
        webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/terms_and_conditions.htm");
        agreeButton = (Button) findViewById(R.id.agree);
        backButton = (Button) findViewById(R.id.back);
        agreeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }
  
}
