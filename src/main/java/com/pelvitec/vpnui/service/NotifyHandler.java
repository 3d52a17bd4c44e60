/*
 * Hides the floating head view when the delayed NOTIFY_HIDE fires and resets the count, so the
 * next notification shows 1.
 */
package com.pelvitec.vpnui.service;

import android.os.Handler;
import android.os.Message;

final class NotifyHandler extends Handler {
    static final int NOTIFY_HIDE = 1;

    final NotifyHeadService service;
    
    /**
     * The no-argument Handler constructor binds to the creating thread's looper, which here is the
     * main thread running the service's onCreate.
     */
    NotifyHandler(NotifyHeadService service) {
        this.service = service;
    }
    
    @Override
    public final void handleMessage(final Message msg) {
        switch (msg.what) {
	    	case NOTIFY_HIDE : {
	    		if (service.headView != null) {
					service.windowManager.removeView(service.headView);
					service.viewAttached = false;
					service.count = 0;
				}
	    		removeMessages(NOTIFY_HIDE);
	    		break;
	    	}
	    }
	}
}
