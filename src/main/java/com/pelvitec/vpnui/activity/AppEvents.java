package com.pelvitec.vpnui.activity;

import android.content.Intent;

import com.facebook.AppEventsLogger;
import com.pelvitec.client.core.AppContext;

public final class AppEvents {
    /**
     * Created when the class first loads, so AppContext.appContext must be set before any logging
     * call.
     */
    protected static AppEventsLogger logger = AppEventsLogger.newLogger(AppContext.appContext, "YOUR_FACEBOOK_APP_ID");

    /**
     * The event is logged on a background thread so it doesn't impact the UI thread. 
     */
    public static void logRegistration(){
        
        // Passes a single null element. RegistrationTask ignores its parameters.
        new RegistrationTask().execute(new Void[]{null});

    }

    /**
     * The event is logged on a background thread so it doesn't impact the UI thread. 
     */
    public static void logContentView(String type, String id){
        Intent contentIntent = new Intent();
        contentIntent.putExtra("type", type);
        contentIntent.putExtra("id", id);
        new ContentViewTask().execute(contentIntent);
    }
    
}
