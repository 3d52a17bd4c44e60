package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import com.facebook.AppEventsLogger;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.views.DataRestrictionCheckTask;

/**
 * Informs the user that data is restricted and offers a shortcut to the data
 * usage settings.
 */
public class InfoOCDataRestrictedActivity extends Activity {

    private static final TaggedLogger LOG = TaggedLogger.getInstance(InfoOCDataRestrictedActivity.class);
    private CheckBox doNotShowCheckBox;
    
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
	
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.activity_data_restricted);
	doNotShowCheckBox = (CheckBox)findViewById(R.id.checkBoxDoNotShow);
    }

    public void onOK (View v) {
    	// The stored value is the inverse of the checkbox, so ticking "do not show" turns
    	// detection off.
    	VpnPreferences.setDataRestrictDetect(this, !doNotShowCheckBox.isChecked());
    	this.finish();
    }
    
    @Override
    protected void onResume() {
	super.onResume();
	AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }
    
    public void onSetting (View v) {
    	// The preference is saved before the settings screen is launched, so the choice is kept
    	// whatever that launch does.
    	VpnPreferences.setDataRestrictDetect(this, !doNotShowCheckBox.isChecked());
    	
    	DataRestrictionCheckTask.openDataUsageSettings(this);
    	this.finish();
    }

}
