package com.brisato.lib.utils;

/**
 * Told of each state a download task of a TaskManager reaches (101 started, 102 progress, 103 done,
 * -2 failed, -3 md5 mismatch).
 */
public interface DownloadListener {
	/**
	 * state uses the codes above; task is the download it concerns.
	 */
	void onDownloadStateChanged(int taskId, int state, DownloadFileTask task);
}
