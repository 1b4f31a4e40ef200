package com.brisato.lib.utils;

/**
 * Told by a CmdServiceManager when its service has connected.
 */
public interface CmdServiceListener {
	/**
	 * Called with the manager whose service changed and whether it is now connected.
	 */
	void onServiceStateChanged(CmdServiceManager manager, boolean connected);
}
