/*
 * Handler bound to the Looper of the thread that creates it. It opens the next install screen on
 * message code 1 and ignores every other code.
 */
package com.pelvitec.vpnui.activity;

import android.os.Handler;
import android.os.Message;

final class InstallVpnHandler extends Handler {
	final InstallVPN installVpn;

	InstallVpnHandler(InstallVPN installVpnScreen) {
		super();
		installVpn = installVpnScreen;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			installVpn.openNextScreen();
			break;
		default:
			break;
		}
	}
}
