package com.brisato.lib.utils;

/**
 * The push download state under the names the push service API gives it.
 */
public interface DownloadProcessListener extends PushStateListener {
	/**
	 * event is the task id and status the task's state.
	 */
	void onDownloadProcessed(int event, int status, String pkg, DownloadResult data);

	@Override
	default void onPushStateChanged(int taskId, int state, String pkg, DownloadFileTask task) {
		// A task of another type is rebuilt from its bundle; a null task throws.
		onDownloadProcessed(taskId, state, pkg,
				task instanceof DownloadResult ? (DownloadResult) task : new DownloadResult(task.getBundle()));
	}
}
