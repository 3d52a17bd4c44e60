/*
 * Wires VPN state broadcasts and notification-tap broadcasts to the app's notification logic for a
 * running service. The constructor passes this object as the listener to a VPNStatusReceiver
 * registered on the service, and registers an OpenUiReceiver for two custom actions. The VPN
 * enable and disable callbacks forward straight to the OCNotificationManager singleton.
 */
package com.pelvitec.asimov.ocengine.receivers;

import android.app.Service;
import android.content.IntentFilter;
import android.os.Handler;

import com.pelvitec.asimov.ocengine.notification.OCNotificationManager;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.vpnui.activity.VPNStatusReceiver;
import com.pelvitec.vpnui.activity.VpnStateListener;
import com.pelvitec.vpnui.util.VpnUtils;

public class NotificationReceiver implements VpnStateListener {
	final static TaggedLogger logger = TaggedLogger.getInstance(NotificationReceiver.class);
	
	/**
	 * Package-visible so OpenUiReceiver can start activities from this service's context.
	 */
	Service service;
	
	private Handler handler;
	private VPNStatusReceiver vpnStatusReceiver;
	
	public NotificationReceiver(Service service) {
		this.service = service;
		handler = new Handler(VpnUtils.startHandlerThread("AsimovNotificationReceiver").getLooper());
		vpnStatusReceiver = new VPNStatusReceiver(this);
		vpnStatusReceiver.register(service);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelvitec.asimov.ocengine.notify_open_ui");
		filter.addAction("com.pelvitec.asimov.ocengine.notify_set_data_plan");

		VpnUtils.registerAppReceiver(service, new OpenUiReceiver(this), filter);
	}
	
	@Override
	public final void onVpnEnabled() {
		OCNotificationManager.getInstance().onVpnEnabled();	
	}
	
	@Override
	public final void onVpnDisabled(int vpnErrorReason) {
		logger.info("onVPNDisabled, reason:" + vpnErrorReason);
		OCNotificationManager.getInstance().onVpnDisabled(vpnErrorReason);
	}
}
