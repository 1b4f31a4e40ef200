package com.brisato.lib.utils;

/**
 * Starts and stops the APK download of a push message (UpdateManager's dialogs call it).
 */
public interface PushEventListener {
	void startDownload(PushData data);

	/**
	 * Stops the download startDownload began for this push message.
	 */
	void stopDownload(PushData data);
}
