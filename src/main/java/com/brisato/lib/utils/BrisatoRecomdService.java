/*
 * Declares what a game calls on the push client that BrisatoRecomd.getBrisatoRecomdService builds:
 * setup and lifecycle calls, listeners and settings, per-package check units, and lookups and
 * actions on push data.
 */
package com.brisato.lib.utils;

import com.brisato.lib.ControllerInfo;

import java.util.List;

/**
 * The push and recommendation service as a game uses it; BrisatoRecomd.getBrisatoRecomdService
 * gives one.
 */
public interface BrisatoRecomdService {
	void initialize();

	void initialize(boolean autoShowRecomdImg);

	void exit();

	void pause();

	void resume();

	void startService();

	boolean isServiceEnable();

	/**
	 * ServiceReadyListener's default onServiceStateChanged passes the connecting CmdServiceManager
	 * to onServiceReady as its object.
	 */
	void setServiceReadyListener(ServiceReadyListener listener);

	void setControllerInfoListener(ControllerEvents.ControllerInfoListener listener);

	/**
	 * The listener's default onPushStateChanged hands the task on as a DownloadResult, and wraps
	 * the task's Bundle in a new one when the task is another kind.
	 */
	void setDownalodProcessListener(DownloadProcessListener listener);

	void setAutoCheckUpdate(boolean auto);

	void setAutoRecomdImg(boolean autoShow);

	void setChannelCode(String channel);

	void setIconResource(int iconResId);

	void setVersionId(int versionId);

	void startCheckPushData(String pkgName, String gid);

	void syncCheckComponent(List<PackageConfig> components);

	void refreshCheckUnit(String pkgName);

	void removeCheckUnit(String pkgName);

	String getGid();

	ControllerInfo getControllerInfo(String deviceName);

	PushData getPushData(long pushId, String pkgName);

	PushData getAvailablePushData(String pkgName);

	PushData getGameInstallMsg();

	PushData getUpdateInfo(String pkgName);

	boolean isExistRecomdImg();

	boolean isExistUpdate();

	boolean isExistUpdateForce();

	void handlePushData(int pushId, boolean hasExist);

	void handlePushData(int pushId, boolean hasExist, String pkgName);

	void installUpdate();

	void showRecomdImg();

	void showRecomdUI();
}
