/*
 * Lets a class that offers getUpdateState, clearPushData and refreshCheckUnit serve as an
 * UpdateController: verifyPushTarget, updatePushState and onPackageChanged are default methods
 * that forward to them one for one.
 */
package com.brisato.lib.utils;

/**
 * The UpdateController as the app-side push client names its operations.
 */
public interface PushStatsListener extends UpdateController {
	int getUpdateState(PushData data, String pkgName);

	void clearPushData(long pushId, boolean deleteFile);

	void refreshCheckUnit(String pkgName);

	@Override
	default int verifyPushTarget(PushData data, String pkgName) {
		return getUpdateState(data, pkgName);
	}

	@Override
	default void updatePushState(long pushId, boolean delFile) {
		clearPushData(pushId, delFile);
	}

	@Override
	default void onPackageChanged(String pkgName) {
		refreshCheckUnit(pkgName);
	}
}
