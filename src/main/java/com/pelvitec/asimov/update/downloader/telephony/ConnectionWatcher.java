package com.pelvitec.asimov.update.downloader.telephony;

/**
 * Watcher for incoming data events.<br>
 * Observes mobile data events and notifies a listener when data becomes active.
 *  
 * 
 */
public interface ConnectionWatcher {

	void start();
	void setListener(ActivityCallback listener);
	void stop();
}
