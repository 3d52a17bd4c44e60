package com.pelvitec.vpnui.profilingNprivacy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.asimov.ocengine.profilingNprivacy.Utils;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.AppEvents;

/**
 * One app of a TYPE: its own three-state switch on top and its hosts (with ports for Profiling)
 * below. Every change is pushed to the service at once, and a change reported by the service
 * reloads the screen.
 */
public class AppDetailActivity extends BaseActivity {

	static final TaggedLogger log = TaggedLogger.getInstance(AppDetailActivity.class);

	private static final String KEY_PACKAGE = "PackageName";
	private static final String KEY_TYPE = "Type";

	String packageName;
	AppItem appItem;
	TYPE type;
	private View appRow;
	private ExpandableListView hostList;

	/**
	 * flags, when given, are added to the intent (e.g. NEW_TASK from a non-activity context).
	 */
	public static void start(Context context, String packageName, TYPE type, Integer flags) {
		Intent intent = new Intent(context, AppDetailActivity.class);
		intent.putExtra(KEY_PACKAGE, packageName);
		intent.putExtra(KEY_TYPE, type.toString());
		if (flags != null) {
			intent.addFlags(flags.intValue());
		}
		context.startActivity(intent);
	}

	/**
	 * Reads the app again from the service and shows it; an unknown package closes the screen.
	 */
	static void access$3100(AppDetailActivity activity, String packageName) {
		App app;
		try {
			app = Utils.getApp(activity.type, packageName);
		} catch (Exception e) {
			log.warnWithThrowable("Failed to get App " + packageName, e);
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		AppItem item = new AppItem();
		item.app = app;
		item.packageInfo = Utils.getPackageInfo(activity, packageName);
		if (item.packageInfo == null) {
			Toast.makeText(activity, "The App does't exist.", Toast.LENGTH_LONG).show();
			activity.finish();
			return;
		}
		activity.appItem = item;
		item.bindView(activity.type, activity.appRow, activity, new AppDetailStateListener(activity), true);
		activity.hostList.setAdapter(new AppDetailHostPortListener(activity, activity.type, activity, app.getHosts()));
	}

	/**
	 * Pushes the app to the service and redraws it with its new states.
	 */
	static void access$3300(AppDetailActivity activity) {
		try {
			ServiceApiManager.getInstance().applyApp(activity.type, activity.appItem.app);
		} catch (Exception e) {
			log.warnWithThrowable("Failed to set App state " + activity.type, e);
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		activity.appItem.bindView(activity.type, activity.appRow, activity, new AppDetailStateListener(activity), true);
		activity.hostList.invalidateViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		packageName = intent.getStringExtra(KEY_PACKAGE);
		String typeName = intent.getStringExtra(KEY_TYPE);
		type = (typeName == null) ? TYPE.Profiling : TYPE.valueOf(typeName);
		applyType(type);
		if (packageName == null) {
			finish();
			return;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		appRow = LayoutInflater.from(this).inflate(R.layout.profiling_app_row, root, false);
		appRow.setOnClickListener(new AppDetailNoOpListener(this));
		root.addView(appRow);
		hostList = new ExpandableListView(this);
		root.addView(hostList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new AppDetailCloseListener(this));
		root.addView(close);
		setContentView(root);

		try {
			ServiceApiManager.getInstance().addListener(type, new AppDetailChangeListener(this));
		} catch (Exception e) {
			log.warnWithThrowable("Failed to listen to App changes of " + type, e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The service keeps one listener per type: this screen's goes with it.
		try {
			ServiceApiManager.getInstance().addListener(type, null);
		} catch (Exception e) {
			log.warnWithThrowable("Failed to stop listening to App changes of " + type, e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEvents.logContentView("Settings", type == TYPE.Profiling ? "Profiling_Detail" : "Privacy_Detail");
		if (hostList != null) {
			access$3100(this, packageName);
		}
	}
}
