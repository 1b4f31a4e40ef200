package com.brisato.lib.utils;

/**
 * What UpdateManager asks of the side that holds the push messages.
 */
public interface UpdateController {
	/**
	 * The push unit that holds the package's messages and saved data.
	 */
	PushPkgUnit getPkgUnit(String pkgName);

	/**
	 * Records operation op on push pushId for statistics.
	 */
	void addStatItem(long pushId, int op);

	/** The push status of the message for the package; negative means it is no longer wanted. */
	int verifyPushTarget(PushData data, String pkgName);

	/** Whether an update prompt may show now; negative means not yet. */
	int checkPushState(PushData data, String pkgName);

	/** Marks the message handled (removes it). */
	void updatePushState(long pushId, boolean delFile);

	/** A package was installed or removed. */
	void onPackageChanged(String pkgName);
}
