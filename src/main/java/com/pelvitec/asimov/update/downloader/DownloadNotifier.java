package com.pelvitec.asimov.update.downloader;

import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * Base class for classes notifying about Downloader events.<br>
 * Provides means for setting a {@link DownloadListener}.<br>
 * Descendants must notify listeners (if set) about failure and completion
 *
 */
public abstract class DownloadNotifier implements Downloader {

	/**
	 * Copy-on-write, so a listener added while a notification loop runs does not break the loop;
	 * that loop keeps iterating its earlier snapshot.
	 */
	protected List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();
	
	
	@Override
	public void setListener(DownloadListener aListener) {
		// Appends rather than replaces; adding the same listener twice makes it notified twice.
		this.listeners.add(aListener);
	}

	protected final void notifySuccess(Uri uri) {
		for(DownloadListener l : listeners) {
			l.onUpdateFound(uri);
		}
	}

	protected final void notifyFailure() {
		for(DownloadListener l : listeners) {
			l.onCheckFailed();
		}
	}

	/**
	 * Completion is reported to listeners through onCheckSkipped.
	 */
	protected final void notifyComplete() {
		for(DownloadListener l : listeners) {
			l.onCheckSkipped();
		}
	}
}
