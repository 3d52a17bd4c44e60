/*
 * Wraps another Downloader so that no download starts while the device is roaming, and passes the
 * wrapped downloader's events on to this object's own listeners. A download call either reports
 * failure at once, when the RoamingChecker says the device is roaming, or hands the request to the
 * wrapped Downloader. That downloader's callbacks come back here and go out again through the
 * inherited notify methods.
 */
package com.pelvitec.asimov.update.downloader.roaming;

import android.net.Uri;

import com.pelvitec.asimov.update.downloader.DownloadListener;
import com.pelvitec.asimov.update.downloader.DownloadNotifier;
import com.pelvitec.asimov.update.downloader.Downloader;
import com.pelvitec.asimov.update.logging.Logger;

public class RoamingAwareDownloader extends DownloadNotifier implements DownloadListener {

    private static final Logger log = Logger.forClass(RoamingAwareDownloader.class);

    private final Downloader manager;

    private final RoamingChecker roamingChecker;

    public RoamingAwareDownloader(final Downloader manager, RoamingChecker roamingChecker) {
        this.manager = manager;
        this.roamingChecker = roamingChecker;
    }

    @Override
    public final void onCheckSkipped() {
        notifyComplete();
    }

    @Override
    public final void onUpdateFound(Uri uri) {
        notifySuccess(uri);
    }

    @Override
    public final void download(Uri uri, final String destFileName) {
        if (roamingChecker.isRoaming()) {
            if (Logger.isDebugEnabled()) {
                log.debug("Download failed due to roaming");
            }
            notifyFailure();
        } else {
            manager.download(uri, destFileName);
        }
    }

    @Override
    public final void setListener(DownloadListener listener) {
        // Registers itself with the wrapped downloader only when the first listener is added, so
        // adding more listeners does not register it again.
        if (listeners.isEmpty()) {
            manager.setListener(this);
        }
        super.setListener(listener);
    }

    @Override
    public final void onCheckFailed() {
        notifyFailure();
    }
}
