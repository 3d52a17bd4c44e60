package com.pelvitec.asimov.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.pelvitec.asimov.ocengine.FakeService;
import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.client.core.ClientState;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.vpnui.activity.PrepareVPNAfterReboot;
import com.pelvitec.vpnui.util.VpnPreferences;

public class Z7BroadcastReceiver extends BroadcastReceiver {
	private static final TaggedLogger logger = TaggedLogger.getInstance(Z7BroadcastReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TaggedLogger.isDebugEnabled()) {
			logger.debug("[onReceive] intent: " + intent);
		}
		if (intent == null || intent.getAction() == null) {
			if (TaggedLogger.isDebugEnabled()) {
				logger.debug("Received intent with empty action");
			}
			return;
		}

		String action = intent.getAction();
		long start = System.currentTimeMillis();
		if (ClientState.isStoppedByExternalCmd() && !"android.intent.action.OC_RECOVER".equals(action)) {
			if (TaggedLogger.isDebugEnabled()) {
				logger.debug("[onReceive] Intent/" + action + " is discarded when OC stopped externally");
			}
			return;
		} else {
			Intent i = new Intent(context, FakeService.class);
			if (OCEngineService.isServiceRunning(OCEngineService.class)) {
				i = new Intent(context, OCEngineService.class);
				i.putExtra("fakeservice", true);
			}

			if ("android.intent.action.PACKAGE_ADDED".equals(action) || "android.intent.action.PACKAGE_CHANGED".equals(action) || "android.intent.action.PACKAGE_REMOVED".equals(action)) {
				Uri uri = intent.getData();
				String pkgName = uri != null ? uri.getSchemeSpecificPart() : null;
				i.putExtra("pkg_action_payload", action);
				i.putExtra("pkg_name", pkgName);
				i.putExtras(intent);
				context.startService(i);
			} else if ("android.intent.action.PACKAGE_REPLACED".equals(action)) {
				String pkgName = intent.getData().getSchemeSpecificPart();
				if (pkgName.equals(AppContext.getPackageName())) {
					if (TaggedLogger.isDebugEnabled()) {
						logger.debug("Openchannel updates");
						logger.debug("intent" + intent);
						logger.debug("package " + intent.getData().getSchemeSpecificPart());
					}
					i.putExtra("pkg_reinstall", true);
					i.putExtras(intent);
					context.startService(i);
				}
			} else if ("android.intent.action.OC_ENGINE_STOP".equals(action)) {
				context.stopService(i);
			} else if ("android.intent.action.OC_ENGINE".equals(action)) {
				context.startService(i);
			} else if (!"android.intent.action.OC_TERMINATE".equals(action) && !"android.intent.action.OC_RECOVER".equals(action) && !"android.intent.action.OC_CONFIGURE".equals(action)) {
				if ("com.pelvitec.asimov.VALIDATION_SMS_SEND_STATUS".equals(action)) {
					int result = this.getResultCode();
					switch(result) {
						case Activity.RESULT_OK:
							if (TaggedLogger.isDebugEnabled()) {
								logger.debug("Validation sms send succedeed");
							}
							break;
						default:
							if (TaggedLogger.isErrorEnabled()) {
								String err = "unknown error";
								switch(result) {
									case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
										String errorCode = intent.getExtras() != null && intent.getExtras().containsKey("errorCode") ? intent.getExtras().get("errorCode").toString() : "";
										err = "generic failure, errorCode: " + errorCode;
										break;
									case 2:
										err = "radio off";
										break;
									case 3:
										err = "null PDU";
										break;
									case 4:
										err = "no service";
								}
								logger.error("Validation sms send failed: " + err);
							}
					}
				} else if ("com.pelvitec.asimov.VALIDATION_SMS_DELIVERY_STATUS".equals(action)) {
					if (intent.hasExtra("pdu")) {
						byte[] pdu = intent.getByteArrayExtra("pdu");
						if (pdu != null) {
							SmsMessage message = SmsMessage.createFromPdu(pdu);
							if (message != null) {
								int status = message.getStatus();
								if(status == 0) {
									if (TaggedLogger.isDebugEnabled()) {
										logger.debug("Validation sms successfully delivered");
									}
								} else if(TaggedLogger.isErrorEnabled()) {
									logger.error("Validation sms delivery status: " + status);
								}
							}
						}
					}
				} else if ("android.intent.action.BOOT_COMPLETED".equals(action) || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
					if ("android.intent.action.BOOT_COMPLETED".equals(action)) { 
						if (VpnPreferences.isRebootVpnConnect(context)) {
							logger.debug("Launching the activity again for VPN permission from user");
							VpnPreferences.setVpnPermissionDialogHandled(context, false);
							Intent intent1 = new Intent(context, PrepareVPNAfterReboot.class);
							intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							context.startActivity(intent1);
						}
					}
					i.putExtra("boot_completed", true);
					context.startService(i);
				} else if (TaggedLogger.isWarnEnabled()) {
					logger.warn("Received unknown action: " + action);
				}
			} else {
				if ("android.intent.action.OC_TERMINATE".equals(action)) {
					i.putExtra("external_run", 0);
				} else if ("android.intent.action.OC_RECOVER".equals(action)) {
					i.putExtra("external_run", 1);
				} else if ("android.intent.action.OC_CONFIGURE".equals(action)) {
					i.putExtra("external_set", true);
					i.putExtras(intent);
				}
				context.startService(i);
			}
		}

		if (TaggedLogger.isFineTraceEnabled()) {
			logger.fineTrace("[onReceive] took " + (System.currentTimeMillis() - start) + "ms");
		}
	}
}
