/*
 * Host list adapter for the detail screen that turns host and port state toggles into changes on
 * the shown app's model. Each change is logged and written into activity.appItem.app, then
 * AppDetailActivity.access$3300 is called so the activity can act on the new state.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.app.Activity;

import com.pelvitec.asimov.ocengine.profilingNprivacy.Host;
import com.pelvitec.asimov.ocengine.profilingNprivacy.Port;
import com.pelvitec.asimov.ocengine.profilingNprivacy.State;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;

import java.util.List;

final class AppDetailHostPortListener
		extends HostListAdapter {
	final AppDetailActivity activity;

	AppDetailHostPortListener(AppDetailActivity appdetailactivity, TYPE type, Activity activity, List list) {
 super(type, activity, list);
 this.activity = appdetailactivity;
 
 }

	@Override
	protected final void onPortStateChanged(Host host, Port port, State state) {
 AppDetailActivity.log.info((new StringBuilder()).append("onPortStateChanged ").append(host).append(", ").append(state).toString());
 // The port state is stored on the app model before access$3300 runs, so that call sees the
 // updated value.
 activity.appItem.app.setPortState(host, port, state);
 AppDetailActivity.access$3300(activity);
 
 }

	@Override
	protected final void onHostStateChanged(Host host, State state) {
 AppDetailActivity.log.info((new StringBuilder()).append("onHostStateChanged ").append(host).append(", ").append(state).toString());
 activity.appItem.app.setHostState(host, state);
 AppDetailActivity.access$3300(activity);
 
 }
}
