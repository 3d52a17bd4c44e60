package com.pelvitec.client.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelvitec.asimov.update.downloader.DownloaderService;

public final class DownloadLauncher implements UpgradeListener {

	private Context context;
	
	public DownloadLauncher(Context context) {
		this.context = context;
	}
	@Override
	public final void startDownload(String uri) {
		Uri packageUri = Uri.parse(uri);
		Intent downloadIntent = new Intent("com.pelvitec.asimov.DOWNLOAD_PACKAGE", packageUri, context,
                DownloaderService.class);
		downloadIntent.putExtra("force_download", true);
        context.startService(downloadIntent);
	}
}
