/*
 * Broadcast receiver for two actions, registered through VpnUtils. It turns VPN status broadcasts
 * into calls on a VpnStateListener.
 */
package com.pelvitec.vpnui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.vpnui.util.VpnUtils;

public class VPNStatusReceiver extends BroadcastReceiver {

	private static final TaggedLogger log = TaggedLogger.getInstance(VPNStatusReceiver.class);

	VpnStateListener listener = null;

	public VPNStatusReceiver(VpnStateListener vpnStateListener) {
		this.listener = vpnStateListener;
	}

	public final void register(Context ctx) {
		VpnUtils.registerAppReceiver(ctx, this, new IntentFilter("com.pelvitec.asimov.ocengine.vpnservice.notify"));
		VpnUtils.registerAppReceiver(ctx, this, new IntentFilter("com.pelvitec.asimov.CA_REINSTALL"));
	}

	public final void unregister(Context ctx) {
		try {
		 // An exception here, for example when the receiver is not registered, is ignored.
		 ctx.unregisterReceiver(this);
		 
		} catch (Exception ex) {
			
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		log.debug("receive:" + intent.getAction());

		boolean isCaReinstall = false;

		if ("com.pelvitec.asimov.ocengine.vpnservice.notify".equals(intent.getAction())) {

			// A missing status extra defaults to 2 and is treated as disabled.
			int status = intent.getIntExtra("vpn_status", 2);

			if (status == 1) {

				listener.onVpnEnabled();

			} else if (status == 2) {

				// A missing reason defaults to 4. Status values other than 1 and 2 cause no call.
				listener.onVpnDisabled(intent.getIntExtra("disable_reason", 4));
			}

			// Returns so that only other actions reach the check below.
			return;
		}

		isCaReinstall = "com.pelvitec.asimov.CA_REINSTALL".equals(intent.getAction());

		if (isCaReinstall) {

		}
	}
}
