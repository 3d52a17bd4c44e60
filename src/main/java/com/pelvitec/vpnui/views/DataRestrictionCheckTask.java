package com.pelvitec.vpnui.views;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;

/**
 * Asks the service in the background. On the UI thread, a true answer makes it show the warning
 * entry with a Settings action.
 */
public class DataRestrictionCheckTask extends AsyncTask {
    private static final TaggedLogger logger =
            TaggedLogger.getInstance(DataRestrictionCheckTask.class);
    private DisplayUpdater warning;
    private Context context;

    public DataRestrictionCheckTask(Context context, DisplayUpdater warning) {
        this.context = context;
        this.warning = warning;
    }

    public final void openDataUsageSettings() {
        openDataUsageSettings(context);
    }

    public static void openDataUsageSettings(Context context) {
        Intent intent = new Intent();
        // Explicit system Settings component. Where that activity does not exist, the general
        // settings screen is opened instead.
        intent.setComponent(new ComponentName("com.android.settings",
                "com.android.settings.Settings$DataUsageSummaryActivity"));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    // Keeps asking the service until it answers.
    private static Boolean isBackgroundDataRestricted() {
        // Retries every 10 ms for about 30 s until a call succeeds; when the time is up or the
        // thread is interrupted (for example by cancel(true)), it gives up and answers false.
        int attempts = 0;
        do {
            try {
                // The result is the service's isBackgroundDataRestricted() answer; onPostExecute
                // treats true as restricted.
                return ServiceApiManager.getInstance().isBackgroundDataRestricted();
            } catch (Exception ignore) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return Boolean.FALSE;
                }
            }
        } while (++attempts < 3000);
        return Boolean.FALSE;
    }

    protected Object doInBackground(Object[] notUsed) {
        return isBackgroundDataRestricted();
    }

    protected void onPostExecute(Object result) {
        Boolean restricted = (Boolean) result;
        logger.info("isOCBackgroundDataRestricted from ServiceAPIManager:" + restricted);
        if (restricted) {
            warning.setFlag(true);
            warning.showEntry("Background data restricted", "Open Channel can't save battery, protect privacy and control data usage when background data is restricted. Please enable background data.", "Settings", true);
            warning.setIcon(context.getResources().getDrawable(R.drawable.warningsign));
            warning.showSummary(this);
        }
    }

    protected void onPreExecute() {
    }
}
