/*
 * Holds one process-wide application Context and lazily caches values taken from it: the package
 * name, the data directory with a trailing slash, and the PackageInfo that supplies the version
 * name. init must run before any method here that reads appContext directly. getPackageName and
 * getDataDir return fixed fallbacks while no context is set, and they do not cache those
 * fallbacks, so after a later init the real value is still read and cached.
 */
package com.pelvitec.client.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvitec.crypto.TaggedLogger;

public class AppContext {
    private static final TaggedLogger log = TaggedLogger.getInstance(AppContext.class);
    /**
     * Volatile, so a context set by init on one thread is seen by other threads. It holds the
     * application context, not the context passed in, so it is not tied to one activity or
     * service.
     */
    public volatile static Context appContext;

    private static PackageInfo packageInfo = null;

    private static String packageName = null;
    private static String dataDir = null;

    // resets the stored disable reason when it equals 4
    public static void clearDisableReason() {
        SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
        int prevDisableReason = prefs.getInt("KEY_LATEST_DISABLE_REASON", 0);
        if (prevDisableReason == 4) {
            // commit() writes synchronously. Any stored value other than 4 is left unchanged.
            prefs.edit().putInt("KEY_LATEST_DISABLE_REASON", 0).commit();
        }
    }

    public static void init(Context context) {
        // Only the first call stores a context. Later calls are ignored, even if they pass a
        // different context.
        if (appContext == null) {
            if (TaggedLogger.isInfoEnabled()) log.info("updating context " + context);
            appContext = context.getApplicationContext();
        }
    }

    public static String getPackageName() {
        // fallback when no context has been set
        if (packageName == null) {
            if (appContext == null) {
                return "com.pelvitec.asimov";
            }
            packageName = appContext.getPackageName();
        }
        return packageName;
    }

    public static String getVersionName() {
        // Returns "unknown" when the package lookup fails. The second getPackageInfo call returns
        // the value cached by the first.
        return (getPackageInfo() == null) ? "unknown" : getPackageInfo().versionName;
    }

    public static String getDataDir() {
        // fallback when no context has been set
        if (dataDir == null) {
            if (appContext == null) {
                return "/data/data/com.pelvitec.asimov/";
            }
            // Taken from the Context (a host path under /data/data is not the app's), and cached
            // after the first real build.
            dataDir = appContext.getApplicationInfo().dataDir + "/";
        }
        return dataDir;
    }

    private static PackageInfo getPackageInfo() {
        if (packageInfo == null) {
            try {
                // Flags 0 asks for no optional PackageInfo fields. On NameNotFoundException
                // nothing is cached, so the next call tries the lookup again.
                packageInfo = appContext.getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ex) {
                if (TaggedLogger.isErrorEnabled())
                    log.error("package name not found " + getPackageName());
                return null;
            }
        }
        return packageInfo;
    }

}
