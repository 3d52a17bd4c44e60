/*
 * Shows one data category in a DataTypeFragment. The category index and time range are read from
 * the intent and passed on as fragment arguments. The category index also picks the action bar
 * title from DataCategory, and the up button finishes the screen.
 */
package com.pelvitec.vpnui.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.facebook.AppEventsLogger;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.views.DataTypeFragment;

public class DataManagerPerAppActivity extends FragmentActivity {

	private int dataType;
	private int timeRange;
	private ActionBar actionBar;
	public static Context appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Stored before super.onCreate in a static field that onResume later uses; it refers to
		// the most recently created instance.
		appContext = this;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		dataType = getIntent().getIntExtra("DATA_TYPE_KEY", 0);
		timeRange = getIntent().getIntExtra("TIME_RANGE_KEY", 0);
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The index selects from DataCategory.values(), so a missing extra gives the first
		// category and an index outside the enum throws ArrayIndexOutOfBoundsException.
		actionBar.setTitle(DataCategory.values()[dataType].getLabel());

		// Restored instances keep their fragment; only a fresh start builds and adds one.
		if (savedInstanceState != null)
			return;
		
		FragmentManager manager = getSupportFragmentManager();
		
		Fragment f = manager.findFragmentByTag("DataManagerPerTypeFragment");
		if (f == null) {
			f = new DataTypeFragment();
			Bundle args = new Bundle();
			args.putInt("DATA_TYPE_KEY", dataType);
			args.putInt("TIME_RANGE_KEY", timeRange);
			f.setArguments(args);
		}
		
        if (!f.isAdded()) {
        	manager.beginTransaction().add(R.id.fragment_container, f, "DataManagerPerTypeFragment").commit(); 
	    } else if (f.isHidden()) {
	    	manager.beginTransaction().show(f).commit();
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(appContext, "YOUR_FACEBOOK_APP_ID");
	}
}
