package com.brisato.lib.utils;

/**
 * Told of each state change of a request (not a download) of a TaskManager, with a copy of the task.
 */
public interface FinishListener {
	/**
	 * taskId tells which request finished; MsgStatistics acts on 5 and 6.
	 */
	void onTaskFinished(int taskId, NetworkTask task);
}
