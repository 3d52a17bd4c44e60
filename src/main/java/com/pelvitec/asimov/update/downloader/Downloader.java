package com.pelvitec.asimov.update.downloader;

import android.net.Uri;

/**
 * Starts a download operation.
 */

public interface Downloader {

    /**
     * Starts a download.
     * 
     * @param uri
     *            Download source.
     * @param fileName
     *            Local name, which determines where on device the file will be
     *            stored.
     */

    void download(Uri uri, String fileName);

    /**
     * Sets the object which will be notified on download checkings.
     */

    void setListener(DownloadListener listener);

}
