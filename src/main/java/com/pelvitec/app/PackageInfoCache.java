package com.pelvitec.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvitec.vpnui.util.ListItem;

import java.util.HashMap;

/**
 * Maintains the information about installed packages in a local cache
 */
public final class PackageInfoCache {
    /**
     * Single, common instance of PackageInfoCache class
     */
    private static PackageInfoCache instance;

    /**
     * Android context
     */
    private Context context = null;

    /**
     * Map of package name to package information, updated every time new package information is loaded.
     */
    private HashMap<String, ListItem> cache = null;

    /**
     * Creates package information cache for the specified Android context, not intended to be called externally
     * @param context Android context
     */
    private PackageInfoCache(final Context context) {
        this.context = context;
        this.cache = new HashMap<String, ListItem>();
    }

    /**
     * Returns single, common instance of PackageInfoCache class
     * @return single, common instance of PackageInfoCache class
     */
    public static PackageInfoCache getInstance() {
        // Returns null until init has run.
        return instance;
    }

    /**
     * Initializes package information cache, if not already initialized, for the specified Android context
     * @param context Android context
     */
    public static synchronized void init(final Context context) {
        // Only the first context is kept, and later calls with another context change nothing.
        if (instance == null) {
            instance = new PackageInfoCache(context);
        }
    }

    /**
     * Loads package information for the specified package and stores them in the local cache
     * @param packageName Android package name
     * @return ListItem object containing the package information, or null if package information cannot be loaded
     */
    @SuppressWarnings("deprecation")
    private synchronized ListItem loadPackageInfo(final String packageName) {
        // Any failure, such as an uninstalled package, returns null and caches nothing, so the
        // next lookup tries PackageManager again.
        ListItem item = null;
        try {
            final PackageManager pm = context.getPackageManager();
            final PackageInfo pi = pm.getPackageInfo(packageName, 0);

            item = new ListItem();
            item.setTitle(pi.applicationInfo.loadLabel(pm).toString());
            item.setSubtitle(packageName);
            item.setIcon(pi.applicationInfo.loadIcon(pm));

            // Only fully built items are stored.
            cache.put(packageName, item);
        } catch (final Exception e) {
            item = null;
        }
        return item;
    }

    /**
     * Returns the package information for the specified package from the local cache, loading the data if necessary
     * @param packageName Android package name
     * @return ListItem object containing the package information, or null if package information cannot be loaded
     */
    public final synchronized ListItem getCachedInfo(final String packageName) {
        // A miss, including a package that failed to load before, goes back to PackageManager
        // through the synchronized loader.
        ListItem item = cache.get(packageName);
        if (item == null) {
            item = loadPackageInfo(packageName);
        }
        return item;
    }

}
