package com.pelvitec.client.core;

public interface UpgradeListener {

    /**
     * This is invoked when the service received a download notification.
     * @param downloadUri the URI of the package to download
     */
    void startDownload(String downloadUri);
    
}
