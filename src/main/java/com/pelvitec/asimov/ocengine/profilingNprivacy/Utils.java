/*
 * Provides static helpers for the profiling and privacy package. They look up saved apps by name
 * through ServiceApiManager, resolve package labels and PackageInfo through PackageManager, fold
 * the states of a list into one State, and format byte counts as M/K/B text. The only state is the
 * logger.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.crypto.TaggedLogger;

import java.util.Iterator;
import java.util.List;

public class Utils {
    // log tag
    public static final String TAG = "profilingNprivacy";

    private static final TaggedLogger LOG = TaggedLogger.getInstance(Utils.class);

    /**
     * Find App by name
     * @param type The type of APP
     * @param appName The name of app
     * @return the saved app, or a new app with that name if none is saved
     */
    public static App getApp(TYPE type, String appName) throws Exception {
        // An exception from getApps is not caught and reaches the caller.
        List<App> results = ServiceApiManager.getInstance().getApps(type);
        Iterator<App> iterator = results.iterator();
        App app = null;
        while(iterator.hasNext()){
            app = iterator.next();
            // The first match in list order wins, so with duplicate names the later apps are never
            // returned.
            if(app.getName().equals(appName)){
                return app;
            }
        }
        LOG.warn("App of is not find from saving:" + appName);
        // The fallback is a new App whose only field set here is the requested name.
        app = new App();
        app.setName(appName);
        return app;
    }
    
    /**
     * Get app name by package id; falls back to the package name
     */
    public static String getAppName(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        String appName = null;

        ApplicationInfo applicationInfo = null;
        try {
            // Flags 0 requests no extra metadata; for a package that is not installed the catch
            // returns the package name itself as the label.
            applicationInfo = pm.getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            appName = pkgName;
            return appName;
        }
        appName = pm.getApplicationLabel(applicationInfo).toString();
        return appName;
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Returns null when the package is not installed, so callers must check for null.
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo;
    }

    /**
     * return the total state of a list
     */
    public static State getTotalState(List<? extends StateAble> list, State defaultState) {
        // The first element's state is the reference. Example: [A, A] gives A, [A, B] gives Ask as
        // soon as B is seen, and an empty list gives defaultState.
        State totalState = null;
        if (!list.isEmpty()) {
            for (StateAble able : list) {
                if (totalState == null) {
                    totalState = able.getState();
                    continue;
                }

                if (able.getState() != totalState) {
                    return State.Ask;
                }
            }
            return totalState;
        }
        return defaultState;
    }

    /**
     * Format the number of bytes
     */
    public static String toString(int bytes) {
        StringBuilder sb = new StringBuilder();
        // Example: 1049601 bytes (1048576 + 1024 + 1) gives m=1, k=1, b=1 and "1M 1K 1B"; 2048
        // gives "2K" because a zero byte part is dropped.
        int b = bytes % 1024;
        int kb = bytes / 1024;
        int k = kb % 1024;
        int m = kb / 1024 % 1024;

        if (m != 0) {
            sb.append(m).append("M");
        }
        if (k != 0) {
            if (sb.length() != 0) {
                sb.append(" ");
            }
            sb.append(k).append("K");
        }

        // The B part is also written when nothing else was, so 0 formats as "0B" rather than an
        // empty string.
        if (sb.length() == 0 || b != 0) {
            if (sb.length() != 0) {
                sb.append(" ");
            }
            sb.append(b).append("B");
        }

        return sb.toString();
    }
}
