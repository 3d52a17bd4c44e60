/*
 * Answers the roaming question from the ConnectivityManager's active network and logs each answer
 * at debug level.
 */
package com.pelvitec.asimov.update.downloader.roaming;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvitec.asimov.update.logging.Logger;

public class SystemRoamingChecker implements RoamingChecker {

    private final Logger LOG = Logger.forClass(SystemRoamingChecker.class);

    private final Context context;

    public SystemRoamingChecker(Context context) {
        this.context = context;
    }

    /**
     * Being static, it needs only a Context and no checker instance.
     */
    public static boolean queryRoaming(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // When there is no active network, so that info is null, the device counts as not roaming.
        boolean roaming = info != null && info.isRoaming();
        return roaming;
    }

    @Override
    public final boolean isRoaming() {
        boolean roaming = queryRoaming(context);

        if (Logger.isDebugEnabled()) {
            LOG.debug("isRoaming: " + roaming);
        }
        return roaming;
    }
}
