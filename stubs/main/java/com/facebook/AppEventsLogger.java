// Stand-in for the Facebook SDK 3.x analytics class com.facebook.AppEventsLogger: events are only written to the debug log.
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public static void activateApp(Context context, String applicationId) {
        Log.d(TAG, "activateApp " + applicationId);
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d(TAG, applicationId + " " + eventName + (parameters == null ? "" : " " + parameters));
    }
}
