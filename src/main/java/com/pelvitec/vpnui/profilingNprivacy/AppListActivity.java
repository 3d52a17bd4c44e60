package com.pelvitec.vpnui.profilingNprivacy;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.vpnui.activity.AppEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Apps that use the network, each with its three-state switch for one TYPE (Profiling or
 * Privacy), and the switch that turns the whole type on or off. A tap on a row opens the app's
 * hosts and ports. The list is loaded again on every resume.
 */
public class AppListActivity extends BaseActivity {

	static final TaggedLogger log = TaggedLogger.getInstance(AppListActivity.class);

	private static final String KEY_TYPE = "Type";

	TYPE type;
	ListView listView;
	View loadingView;
	AppItemAdapter adapter;
	List<App> apps;
	private Switch typeSwitch;

	public static void start(Context context, TYPE type) {
		Intent intent = new Intent(context, AppListActivity.class);
		intent.putExtra(KEY_TYPE, type.toString());
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void open(Context context, TYPE type) {
		start(context, type);
	}

	/**
	 * Installed packages that ask for the INTERNET permission.
	 */
	static List<PackageInfo> access$3600(AppListActivity activity) {
		List<PackageInfo> result = new ArrayList<PackageInfo>();
		PackageManager pm = activity.getPackageManager();
		for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
			if (info.requestedPermissions == null || info.applicationInfo == null) {
				continue;
			}
			for (String permission : info.requestedPermissions) {
				if (Manifest.permission.INTERNET.equals(permission)) {
					result.add(info);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * One item per network package, paired with the service's App of the same name; a package the
	 * service does not know yet gets a new App (Enabled, no hosts).
	 */
	static List<AppItem> access$3300(AppListActivity activity, List<PackageInfo> packageInfos, List<App> apps) {
		Map<String, App> byName = new HashMap<String, App>();
		for (App app : apps) {
			byName.put(app.getName(), app);
		}
		List<AppItem> items = new ArrayList<AppItem>();
		for (PackageInfo info : packageInfos) {
			App app = byName.get(info.packageName);
			if (app == null) {
				app = new App();
				app.setName(info.packageName);
			}
			AppItem item = new AppItem();
			item.packageInfo = info;
			item.app = app;
			items.add(item);
		}
		return items;
	}

	/**
	 * Profiling lists the apps with the most traffic first.
	 */
	static void access$3400(List<AppItem> items) {
		Collections.sort(items, new Comparator<AppItem>() {
			public int compare(AppItem first, AppItem second) {
				int a = first.app.getBytes();
				int b = second.app.getBytes();
				return (a == b) ? 0 : ((a > b) ? -1 : 1);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String typeName = getIntent().getStringExtra(KEY_TYPE);
		type = (typeName == null) ? TYPE.Profiling : TYPE.valueOf(typeName);
		applyType(type);

		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout header = new LinearLayout(this);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(pad, pad, pad, pad);
		header.setOnClickListener(new AppListNoOpListener(this));
		TextView title = new TextView(this);
		title.setText(type == TYPE.Profiling ? "Profiling" : "Privacy");
		header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		typeSwitch = new Switch(this);
		header.addView(typeSwitch);
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new AppListCloseListener(this));
		header.addView(close);
		root.addView(header);

		ProgressBar progress = new ProgressBar(this);
		loadingView = progress;
		root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		listView = new ListView(this);
		root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEvents.logContentView("Settings", type == TYPE.Profiling ? "Profiling_List" : "Privacy_List");
		// The listener is attached after the state is read, so showing the state sends nothing.
		typeSwitch.setOnCheckedChangeListener(null);
		try {
			typeSwitch.setChecked(ServiceApiManager.getInstance().isTypeActive(type));
			typeSwitch.setEnabled(true);
		} catch (Exception e) {
			log.warnWithThrowable("Failed to read the switch state of " + type, e);
			typeSwitch.setEnabled(false);
		}
		typeSwitch.setOnCheckedChangeListener(new AppListSwitchListener(this, typeSwitch));
		new AppLoadTask(this).execute(new Object[] {null});
	}
}
