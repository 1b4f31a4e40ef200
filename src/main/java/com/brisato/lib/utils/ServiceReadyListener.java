package com.brisato.lib.utils;

/**
 * Told when the push service is ready: the CmdServiceListener of the push service API, under the
 * name the API gives it.
 */
public interface ServiceReadyListener extends CmdServiceListener {
	void onServiceReady(Object obj, boolean succ);

	@Override
	default void onServiceStateChanged(CmdServiceManager manager, boolean connected) {
		// The manager itself goes in as obj and its connection state as succ.
		onServiceReady(manager, connected);
	}
}
