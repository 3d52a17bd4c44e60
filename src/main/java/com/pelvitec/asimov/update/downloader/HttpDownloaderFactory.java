package com.pelvitec.asimov.update.downloader;

import android.content.Context;

import com.pelvitec.asimov.update.downloader.system.FileStore;
import com.pelvitec.asimov.update.downloader.system.InternalFileStore;

/**
 * Factory that produces a {@link Downloader} according to its parameters.
 *
 */
public final class HttpDownloaderFactory {

	private Context context;

	/**
	 * Every downloader this factory creates shares this context.
	 */
	public HttpDownloaderFactory(Context aContext) {
		context = aContext;
	}

	/**
	 * Creates an {@link InternalFileStore} based on a {@link Context}
	 */
	private FileStore createFileStore() {
		// A new store is made for each created downloader; none are shared.
		return new InternalFileStore(this.context);
	}
	
	/**
	 * Creates a downloader. 
	 * If <code>bodyProvider</code> is not null, returns {@link PostDownloader}, otherwise, {@link HttpDownloader}
	 */
	public final Downloader createDownloader(UpdateUrlProvider bodyProvider) {
		// A null provider selects the plain downloader; otherwise the provider supplies the POST
		// body.
		return bodyProvider == null ? new HttpDownloader(context, createFileStore()):
			new PostDownloader(context, createFileStore(), bodyProvider);
	}
}
