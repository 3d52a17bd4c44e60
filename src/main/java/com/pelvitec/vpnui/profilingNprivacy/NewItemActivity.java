/*
 * Asks the user to decide a new item from the engine: an app reaching a host and port (Profiling)
 * or receiving a cookie from a host (other types). showNotification chooses between a system alert
 * dialog and an automatic Enabled decision; onCreate shows the same question as a screen with
 * buttons. The decision code here finds or creates the Host, and for Profiling the Port, in Ask
 * state. It then sets the chosen state on the most specific one, saves the app with applyApp and
 * answers each item callback with decideNewItem.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.Host;
import com.pelvitec.asimov.ocengine.profilingNprivacy.NewItem;
import com.pelvitec.asimov.ocengine.profilingNprivacy.NewItemCallBack;
import com.pelvitec.asimov.ocengine.profilingNprivacy.Port;
import com.pelvitec.asimov.ocengine.profilingNprivacy.State;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.asimov.ocengine.profilingNprivacy.Utils;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;

public class NewItemActivity
		extends BaseActivity {

	static final TaggedLogger log = TaggedLogger.getInstance(NewItemActivity.class);

	TYPE type;
	NewItem newItem;
	App app;
	/**
	 * These fields are filled by resolveHostAndPort. port stays null for non-Profiling types,
	 * which makes access$3100 set the host's state instead.
	 */
	Host host = null;
	Port port = null;
	private PackageInfo packageInfo;

	// Finds the host (and for profiling the port) of the new item, creating it in the Ask state if missing
	private void resolveHostAndPort()
	{
		// The loop variable shadows the host field, so the match is stored into this.host
		// explicitly; the first host whose name matches exactly wins.
		for (Host host : app.getHosts()) {
			if (host.getName().equals(newItem.getHostName()))
			{
				this.host = host;
				break;
			}
		}
		if (this.host == null)
		{
			this.host = new Host(newItem.getHostName());
			// A new host starts in Ask. For Profiling, only its port later gets the chosen state,
			// so the host itself stays Ask.
			this.host.setState(State.Ask);
			app.addHost(this.host);
		}

		if (type == TYPE.Profiling)
		{
			// Here host is the field resolved above, because the loop variable of the earlier loop
			// is out of scope.
			for (Port port : host.getPorts()) {
				if (port.getPort() == newItem.getPortNumber())
				{
					this.port = port;
					break;
				}
			}
			if (this.port == null)
			{
				this.port = new Port(newItem.getPortNumber());
				this.port.setState(State.Ask);
				host.addPort(port);
			}
		}
	}
	
	public static void showNotification(Context context, TYPE type, NewItem newItem)
	{

		log.info("Start NewItem Notification for " + type + ", newItemid:" + newItem.getId());
		Intent intent = new Intent(context, NewItemActivity.class);
		intent.putExtra("NewItemID", newItem.getId());
		// Type is stored with toString and parsed back with TYPE.valueOf in onCreate, so the two
		// must agree.
		intent.putExtra("Type", type.toString());

		boolean detail = false;
		// Profiling items always get the dialog, naming the host and port.
		if (type == TYPE.Profiling)
		{
			detail = true;
		}
		PendingIntent.getActivity(context, newItem.getId(), intent, 0);
		StringBuilder sb = new StringBuilder();
		boolean dialog = false;
		String appname = Utils.getAppName(context, newItem.getPackageName());
		String title;
		if (detail)
		{
			title = "Application Profiling / Security";
			sb.append(appname).append(" is connecting to ");

			sb.append(newItem.getHostName()).append(" , port ").append(newItem.getPortNumber()).append(".");
			dialog = true;
		}
		else
		{
			title = context.getString(R.string.pp_safe_browsing);
			sb.append(appname).append(" received a cookie from ").append(newItem.getHostName());
			// For other types, the dialog appears only when the app already has a suspicious host
			// with exactly this name. Any lookup exception is swallowed, and the item is then
			// decided automatically.
			try {
				App app = Utils.getApp(type, newItem.getPackageName());
				PackageInfo pi  = Utils.getPackageInfo(context, newItem.getPackageName());
				Host host = null;
				if (app != null && pi != null)
				{
					for (Host e : app.getHosts()) {
						if (e.getName().equals(newItem.getHostName()))
						{
							host = e;
							break;
						}
					}
					if (host != null && host.isSuspicious())
					{
						sb.append("\r\n\r\n").append("WARNING: This cookie may be used to track your Internet activity.");
						dialog = true;
					}
				}
			} catch (Exception e) {

			}

		}
		if (dialog == true)
		{
			showAlertDialog(context, title, sb.toString(), type, newItem);
		}
		else
		{
			// Without a dialog the item is taken from the service and set to Enabled; if loadApp
			// returns null, nothing is decided.
			App app = loadApp(context, type, newItem);
			if (app != null)
			{
				applyNewState(State.Enabled, type, newItem, app);
			}
		}

	}

	/**
	 * Allow, Block and More.. each get a listener built from the same context, type and item.
	 */
	private static void showAlertDialog(
			Context context, String title, String message,
			TYPE type, NewItem newItem) {
		AlertDialog.Builder dialog= new AlertDialog.Builder(context);
		dialog.setTitle(title).setMessage(message)
		.setIcon(R.drawable.oclauncher);
		dialog.setPositiveButton("Allow", new EnableItemListener(context, type, newItem));
		dialog.setNegativeButton("Block",new DisableItemListener(context, type, newItem));
		dialog.setNeutralButton("More..", new OpenAppDetailListener(context, type, newItem));
		AlertDialog alert = dialog.create();
		
		// An AlertDialog built from a non-activity context needs a system window type:
		// TYPE_APPLICATION_OVERLAY from Android O on, TYPE_SYSTEM_ALERT before. Showing either
		// needs the draw-over-other-apps permission.
		alert.getWindow().setType((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alert.show();
	}

	/**
	 * Applies a choice made on the activity screen using the host and port that onCreate resolved,
	 * so resolveHostAndPort must have run first.
	 */
	static void access$3100(NewItemActivity activity, State state) {
		log.info("New State for " + activity.type + ", packageName:" + activity.newItem.getPackageName() + ", host:" + activity.newItem.getHostName() + ", port:" + activity.newItem.getPortNumber() + " is " + state);
		if (activity.port != null)
		{
			activity.port.setState(state);
		}
		else
		{
			activity.host.setState(state);
		}
		try {
			ServiceApiManager.getInstance().applyApp(activity.type, activity.app);
			for (NewItemCallBack callBack : activity.newItem.getCallBacks()) {
				log.info("NewItem callback for " + activity.type + ", dispatcherId:" + callBack.getDispatcherId() + ", originatorId:" + callBack.getOriginatorId() + ", isclq:" + callBack.isCLQ());
				// Each callback is told whether the item is blocked; only Disabled counts as
				// blocked, so Enabled or Ask both send false.
				ServiceApiManager.getInstance().decideNewItem(activity.type, callBack.getDispatcherId(), callBack.getOriginatorId(), state == State.Disabled, callBack.isCLQ());
			}
			// The activity closes only after the save and every callback succeed. On failure it
			// stays open with a toast and its buttons.
			activity.finish();
		} catch (Exception e) {
			log.warnWithThrowable("Failed to update app state", e);
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Static counterpart of access$3100 for the dialog and automatic paths. It resolves host and
	 * port on the given app itself instead of reading activity fields, and only logs failures
	 * because it has no screen to report them on.
	 */
	static void applyNewState(State state, final TYPE type, final NewItem newItem, App app) {
		log.info("New State for " + type + ", packageName:" + newItem.getPackageName() + ", host:" + newItem.getHostName() + ", port:" + newItem.getPortNumber() + " is " + state);
		log.info("setNewState");

		Host host = null;
		for (Host host2 : app.getHosts()) {
			if (host2.getName().equals(newItem.getHostName()))
			{
				host = host2;
				break;
			}
		}
		if (host == null)
		{
			host = new Host(newItem.getHostName());
			host.setState(State.Ask);
			app.addHost(host);
		}
		Port port = null;
		if (type == TYPE.Profiling)
		{

			for (Port port2 : host.getPorts()) {
				if (port2.getPort() == newItem.getPortNumber())
				{
					port = port2;
					break;
				}
			}
			if (port == null)
			{
				port = new Port(newItem.getPortNumber());
				port.setState(State.Ask);
				host.addPort(port);
			}
		}
		// For example, a Profiling item for port 443 on an existing host sets only that port's
		// state. A cookie item has no port, so the host's state is set.
		if (port != null)
		{
			port.setState(state);
		}
		else
		{
			host.setState(state);
		}
		try {
			ServiceApiManager.getInstance().applyApp(type, app);
			for (NewItemCallBack callBack : newItem.getCallBacks()) {
				log.info("NewItem callback for " + type + ", dispatcherId:" + callBack.getDispatcherId() + ", originatorId:" + callBack.getOriginatorId() + ", isclq:" + callBack.isCLQ());
				ServiceApiManager.getInstance().decideNewItem(type, callBack.getDispatcherId(), callBack.getOriginatorId(), state == State.Disabled, callBack.isCLQ());
			}
		} catch (Exception e) {
			log.warnWithThrowable("Failed to update app state", e);
		}

	}

	/**
	 * Returns null when any lookup throws or the app or package info is null. The takeNewItem
	 * result is discarded; only whether it throws matters.
	 */
	static App loadApp(Context context, TYPE type, NewItem newItem) {


		try {
			// The item is taken from the service before the app lookup, even when that lookup then
			// fails.
			ServiceApiManager.getInstance().takeNewItem(type, newItem.getId());
		} catch (Exception e1) {
			return null;
		}

		App app;
		try {
			app = Utils.getApp(type, newItem.getPackageName());
			
		} catch (Exception e) {
			return null;
		}
		PackageInfo pi  = Utils.getPackageInfo(context, newItem.getPackageName());
		if (app == null || pi == null)
		{
			app = null;
		}
		return app;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profiling_activity_new_item);
		Intent intent = getIntent();
		// TYPE.valueOf throws if the Type extra is missing or is not a constant name, before any
		// of the checks below.
		type = TYPE.valueOf(intent.getStringExtra("Type"));
		applyType(type);
		// -1 is the default when the NewItemID extra is absent and is treated as no item.
		int newItemid = intent.getIntExtra("NewItemID", -1);
		log.info("Start NewItemActivity for " + type + ", newItemid:" + newItemid);
		if (newItemid == -1)
		{
			log.warn("Failed to create NetItemActivity, newItemid is -1");
			Toast.makeText(this, "Failed to create NetItemActivity", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		try {
			newItem =  ServiceApiManager.getInstance().takeNewItem(type, newItemid);
		} catch (Exception e1) {
			log.warnWithThrowable("Failed to removew newItem from service, type:" + type + ", id:" + newItemid, e1);
			Toast.makeText(this, e1.getMessage(), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// A null item sends the user to AppListActivity for this type, and then this screen
		// closes.
		if (newItem == null)
		{

			AppListActivity.start(this, type);
			log.warn("Failed to create NetItemActivity, newItem for id is not found, id: " + newItemid);
			Toast.makeText(this, "Failed to create NetItemActivity", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		try {
			app  = Utils.getApp(type, newItem.getPackageName());
		} catch (Exception e) {

			log.warnWithThrowable("App of " + newItem.getPackageName() + " is not found", e);
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		packageInfo  = Utils.getPackageInfo(this, newItem.getPackageName());
		// Both the engine's App and an installed package are required; if either is missing, the
		// screen closes.
		if (app == null || packageInfo == null)
		{
			if (app == null)
			{
				log.warn("app is null");
			}
			else
			{
				log.warn("packageInfo is null");
			}
			Toast.makeText(this, "The App does't exist.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// This must run after app is loaded, since it searches and may extend app's hosts; the
		// message below reads this.host.
		resolveHostAndPort();

		StringBuilder sb = new StringBuilder();
		if (type == TYPE.Profiling)
		{


			sb.append(Utils.getAppName(this, newItem.getPackageName())).append(" is attempting to connect to ");


			sb.append(newItem.getHostName()).append(" , port ").append(newItem.getPortNumber()).append(".");
		}
		else
		{
			sb.append(Utils.getAppName(this, newItem.getPackageName())).append(" received a cookie from ");


			sb.append(newItem.getHostName()).append(".");

			// Only non-Profiling items check suspicion, so Profiling messages never show the
			// warning icon.
			if (this.host.isSuspicious())
			{
				sb.append("\r\n");
				sb.append("The host is suspicious. Blocking is recommended.");
				((ImageView)findViewById(R.id.imageViewSuspious)).setVisibility(View.VISIBLE);

			}
		}

		((TextView)findViewById(R.id.message)).setText(sb.toString());
		((ImageView)findViewById(R.id.app_image)).setImageDrawable(packageInfo.applicationInfo.loadIcon(getPackageManager()));

		// Each button listener is bound to this activity, which holds the type, item, app, host
		// and port resolved above.
		setButtonListener(R.id.allow, new SetEnabledListener(this));
		setButtonListener(R.id.block, new SetDisabledListener(this));
		setButtonListener(R.id.more, new OpenDetailAndFinishListener(this));
	}


}
