package com.brisato.lib.utils;

/**
 * Gets the result of a request of a TaskManager: its task id, its token, its state (0 success, -1
 * failure, 11 started) and the task with the server's answer.
 */
public interface MsgListener extends FinishListener {
	void onRequestResult(int taskId, String token, int state, NetworkTask task);

	@Override
	default void onTaskFinished(int taskId, NetworkTask task) {
		// Token and state come from the task; a null task throws.
		onRequestResult(taskId, task.token, task.state, task);
	}
}
