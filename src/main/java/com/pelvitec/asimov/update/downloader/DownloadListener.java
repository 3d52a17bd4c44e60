package com.pelvitec.asimov.update.downloader;

import android.net.Uri;

public interface DownloadListener {

    /**
     * Update check completed successfully. The URI will point to the downloaded
     * package on storage. If no update is available this method will be called
     * with an empty URI instance as its argument.
     */
    void onUpdateFound(Uri uri);

    /**
     * Update check failed.
     */
    void onCheckFailed();

    /**
     * Update check was skipped.
     */
    void onCheckSkipped();
}
