package com.brisato.lib.utils;

/**
 * The listener registration of a TaskManager.
 */
public interface NetRequestManager {
	/**
	 * Download states go to DownloadListener, request results to MsgListener.
	 */
	void addStateListener(DownloadListener listener);

	void addProgressListener(MsgListener listener);
}
