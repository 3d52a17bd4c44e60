/*
 * Logs package add, remove and replace events. For a replacement, it reads the installed version
 * from the PackageManager and compares its version code with the one recorded in the app database.
 * Its only state is its AppDatabase, which is created with the shared instance and loads its file
 * on the first lookup. Every Exception, including the one thrown for an unhandled action, is
 * caught and logged inside onPackageEvent.
 */
package com.pelvitec.client.core.appcache;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.client.core.PreferenceStore;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.telemetry.PackageChange;

public class PackageMonitor
{
    private final static TaggedLogger LOG = TaggedLogger.getInstance(PackageMonitor.class);

    private AppDatabase               appDatabase;

    /**
     * The holder class is initialized on the first call, so the monitor and its database are
     * created lazily and only once.
     */
    public static PackageMonitor getInstance()
    {
        return PackageMonitorHolder.INSTANCE;
    }

    /**
     * Stores false under the IS_INITAIL_LIST_SENT key; nothing in this class reads that key.
     */
    public static void resetInitialListSent()
    {
        PreferenceStore.putBoolean("IS_INITAIL_LIST_SENT", false);
    }

    final public void onPackageEvent(final PackageChange action, final String pkg)
    {
        try
        {
            switch (action)
            {
                case REMOVED:
                    if (LOG.isInfoEnabled())
                    {
                        LOG.info("Package Removed: " + pkg);
                    }

                    break;
                case ADDED:
                    if (LOG.isInfoEnabled())
                    {
                        LOG.info("Package Added: " + pkg);
                    }

                    break;
                case REPLACED:
                    if (LOG.isInfoEnabled())
                    {
                        LOG.info("Package Updated: " + pkg);
                    }

                    // The version name and code stay null and 0 if the lookup below fails.
                    final AppInfo app1 = new AppInfo(pkg);
                    final PackageManager pm = AppContext.appContext.getPackageManager();

                    try
                    {
                        // GET_UNINSTALLED_PACKAGES also returns packages that were uninstalled but
                        // whose data was kept.
                        final PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES);

                        app1.setVersionName(pi.versionName);
                        app1.setVersionCode(pi.versionCode);
                    }
                    catch (final PackageManager.NameNotFoundException exception)
                    {
                        if (LOG.isErrorEnabled())
                        {
                            LOG.errorWithThrowable("Package lookup falied: " + pkg, exception);
                        }
                    }

                    // Throws IllegalArgumentException for a null or empty pkg, which the outer
                    // catch logs.
                    final AppInfo app2 = appDatabase.findApp(pkg);

                    // This only logs: a stored entry whose version code matches the installed one
                    // is reported at debug level, and nothing is updated in either case.
                    if ((app2 != null) && (app2.getVersionCode() == app1.getVersionCode()) && (LOG.isDebugEnabled()))
                    {
                        LOG.debug("Code version of obsolete application is same as updated: " + app1.getVersionCode());
                    }
                    break;

                // Reached for any action other than the three above; the outer catch logs the
                // throw instead of letting it reach the caller.
                default:
                {
                    throw new IllegalArgumentException("Invalid action: " + action + "for package " + pkg);
                }
            }
        }
        catch (Exception e)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.errorWithThrowable("error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Package-private so that the holder can create the single shared instance.
     */
    PackageMonitor()
    {
        appDatabase = new AppDatabase();
    }
}
