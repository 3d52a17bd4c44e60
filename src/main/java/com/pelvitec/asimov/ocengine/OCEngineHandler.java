/*
 * Runs the service's work on the given Looper by message code. Codes 0 to 4 cover native engine
 * start completion, the update-URL broadcast, the privacy and profiling notifications, and a toast
 * shown through NotifyHeadService. describeWhat gives each code a label. Both switches throw
 * IllegalArgumentException for any other code, so a new code needs a case in each.
 */
package com.pelvitec.asimov.ocengine;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.MessageDispatcher;
import com.pelvitec.vpnui.service.NotifyHeadService;

/**
 * Message handler of the OCEngineService.
 * 
 */
final class OCEngineHandler extends MessageDispatcher {

    /**
     * Codes must stay distinct and match the cases in both describeWhat and doHandle.
     */
    private static final int MSG_NATIVE_ENGINE_START_COMPLETE = 0;

    private static final int MSG_CLIENT_UPDATE_URL_CHANGED = 1;

    private static final int PRIVACY_TASK = 2;

    private static final int PROFILE_TASK = 3;
    
    private static final int TOAST_TASK = 4;
    
    final OCEngineService service;

    public OCEngineHandler(OCEngineService vpnService, Looper looper, TaggedLogger tlog) {
        super(looper, tlog);
        this.service = vpnService;
    }

    /**
     * @param message message to describe
     * @return short string describing message
     */
    @Override
    protected final String describeWhat(int message) {
        switch (message) {
            case MSG_CLIENT_UPDATE_URL_CHANGED:
                return "client update URL changed";

            case MSG_NATIVE_ENGINE_START_COMPLETE:
                return "native engine start complete";

            case PRIVACY_TASK:
                return "Privacy Task";
                
            case PROFILE_TASK:
                return "Profile Task";
            
            case TOAST_TASK:
                return "Toast Task";
                
            default:
                throw new IllegalArgumentException("Unknown what: " + message);

        }
    }

    /**
     * @param message message to dispatch
     */
    @Override
    protected final void doHandle(final Message message) {
        switch (message.what) {
            case MSG_CLIENT_UPDATE_URL_CHANGED:
                // Expects the URL in the message Bundle under "installer_update_url". If that key
                // is absent, getString yields null, which is passed on unchanged.
                OCEngineService.broadcastUpdateUrl(service, message.getData().getString("installer_update_url"));
                break;
            case MSG_NATIVE_ENGINE_START_COMPLETE:
                service.onNativeEngineStartComplete();
                break;
            case PRIVACY_TASK:
                // The whole data Bundle is handed over, so the sender's keys must be what
                // showPrivacyNotification reads.
                OCEngineService.showPrivacyNotification(service, message.getData());
                break;
            case PROFILE_TASK:
                OCEngineService.showProfilingNotification(service, message.getData());
                break;
               
            case TOAST_TASK:
                // TOAST_TASK requires message.obj to be a String (or null). Any other type throws
                // ClassCastException.
                String dataType = (String)message.obj;
                // Explicit intent, so NotifyHeadService receives the string in its "DataType"
                // extra.
                Intent intent = new Intent(service.getApplicationContext(), NotifyHeadService.class);
                intent.putExtra("DataType", dataType);
                service.startService(intent);
                break;

            default:
                // Unknown codes throw instead of being dropped silently.
                throw new IllegalArgumentException("[doHandle] Unknown message what: " + message.what);

        }
    }
}
