package com.brisato.lib.utils;

/**
 * Told by the push service client of the state of a push download (CmdMessage 2): task id, state,
 * the package the push belongs to and the task.
 */
public interface PushStateListener {
	/**
	 * DownloadProcessListener forwards each call as onDownloadProcessed.
	 */
	void onPushStateChanged(int taskId, int state, String pkg, DownloadFileTask task);
}
