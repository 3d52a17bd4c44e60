package com.pelvitec.vpnui.profilingNprivacy;

import android.app.Activity;
import android.view.View;

import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.oc.R;

/**
 * Base of the profiling and privacy screens: the title follows the type shown, and buttons of
 * the layout get their listeners by id.
 */
public class BaseActivity extends Activity {

	/**
	 * Profiling screens are titled "Application Profiling / Security"; the other types are the
	 * safe browsing (cookie) screens.
	 */
	protected void applyType(TYPE type) {
		if (type == TYPE.Profiling) {
			setTitle("Application Profiling / Security");
		} else {
			setTitle(getString(R.string.pp_safe_browsing));
		}
	}

	/**
	 * A view id missing from the layout is skipped.
	 */
	protected void setButtonListener(int viewId, View.OnClickListener listener) {
		View view = findViewById(viewId);
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}
}
