/*
 * Sends the update check as an HTTP POST instead of the parent's request. It reuses the parent's
 * download flow and supplies a plain-text body taken from an UpdateUrlProvider.
 */
package com.pelvitec.asimov.update.downloader;

import android.content.Context;
import android.net.Uri;

import com.pelvitec.asimov.update.downloader.system.FileStore;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public final class PostDownloader extends HttpDownloader {

	private UpdateUrlProvider bodyProvider;
	
	public PostDownloader(Context context, FileStore store, UpdateUrlProvider bodyProvider) {
		super(context, store);
		this.bodyProvider = bodyProvider;
	}

	/**
	 * Sets up a POST request.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected final HttpRequestBase createRequest(Uri uri) {

		// The body is rebuilt from the provider on every request, so each retry sends the
		// provider's current text; ContentType.DEFAULT_TEXT marks it as plain text.
		HttpPost httpPost = new HttpPost(uri.toString());
		httpPost.setEntity(new StringEntity(bodyProvider.getUrl(), ContentType.DEFAULT_TEXT));

		return httpPost;
	}

}
