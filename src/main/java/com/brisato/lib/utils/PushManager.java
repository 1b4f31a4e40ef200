/*
 * Implements the push, stats, download and controller-info interfaces by delegating to a
 * PushServiceClient that exists only between initialize() and exit(). Outside that window most
 * queries return null, 0, false or "", and commands do nothing. initialize() starts
 * BrisatoControllerService, registers this object as the client's listener and binds. When the
 * service is ready, it runs the automatic update check, may open the big recommendation image, and
 * then notifies the external ready listener. Update data is accepted only when getUpdateState
 * reports a value above 0, and UpdateManager shows the dialogs and installs. pause() and resume()
 * detach and reattach the push listener.
 */
package com.brisato.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.ControllerInfo;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.InfoActivity;

import java.io.File;
import java.util.List;

/**
 *内部使用的推送接口实现類
 * */
final class PushManager implements BrisatoRecomdService, ControllerEvents.ControllerInfoListener, PushEventListener, PushStatsListener, DownloadProcessListener {
	private Context mContext;
	/**
	 * -1 means no icon is set; initialize() adds it to the service intent only when it is above 0.
	 */
	private int iconResId = -1;
	/** 是否自动检查更新  默认{@code true} */
	private boolean autoCheckUpdate = true;
	/**
	 * Read inside the service-ready callback to decide whether the big image may open.
	 */
	boolean autoRecomdImg = true;
	/**
	 * 服务就绪侦听
	 * */
	ServiceReadyListener serviceReadyListener;
	private ControllerEvents.ControllerInfoListener controllerInfoListener;
	/**
	 * Null until initialize() and again after exit(); nearly every method checks it first.
	 */
	private PushServiceClient coreManager;
	private DownloadProcessListener downloadListener;
	/**
	 * Created once in the constructor; exit() sets it to null.
	 */
	UpdateManager updateManager;

	PushManager(Context context) {
		mContext = context;
		updateManager = new UpdateManager(context, this, this, false);
		// Replaces the field default of true, so the automatic update check starts enabled only
		// when isLaunchActivity holds for this context.
		autoCheckUpdate = BrisatoConfig.isLaunchActivity(context);
	}

	/**
	 * Returns raw data without the state check; getUpdateInfo and isExistUpdate add that check.
	 */
	private PushData queryUpdateInfo(String pkgName) {
		return coreManager != null ? coreManager.getPushData(pkgName) : null;
	}

	@Override
	public final void onKeyMapLoaded() {
		if (controllerInfoListener != null) {
			controllerInfoListener.onKeyMapLoaded();
		}
	}

	@Override
	public final int checkPushState(PushData pushData, String pkgName) {
		return coreManager != null ? coreManager.checkUpdateGenTime(pushData, pkgName) : 0;
	}

	@Override
	public final void onDownloadProcessed(int event, int status, String pkg, DownloadResult data) {
		// Only event 3 is handled: UpdateManager gets it first, then the external download
		// listener, and every other event is dropped.
		if (event == 3 && updateManager != null) {
			GlobalLog.e("imple rev download processed: \n" + data);
			updateManager.onDownloadUpdate(data);
		}
		if (event == 3 && downloadListener != null) {
			downloadListener.onDownloadProcessed(event, status, pkg, data);
		}
	}

	@Override
	public final void clearPushData(long id, boolean deleteFile) {
		if (coreManager == null || mContext == null) return;
		// The long id is narrowed to int, keeping only its low 32 bits; for example, 4294967297
		// becomes 1.
		coreManager.deletePushData((int) id, deleteFile, mContext.getPackageName());
	}

	@Override
	public final void addStatItem(long id, int statType) {
		if (coreManager != null) {
			coreManager.addStatItem(id, statType);
		}
	}

	@Override
	public final int getUpdateState(PushData pushData, String pkgName) {
		return coreManager != null ? coreManager.queryDataState(pushData, pkgName) : 0;
	}

	final void autoUpdate() {
		// Skipped when the context is InfoActivity.
		if (mContext instanceof InfoActivity) {
			return;
		}
		PushData data = getUpdateInfo(null);
		// A type 5 update shows the dialog even when autoCheckUpdate is false. For example, with
		// autoCheckUpdate false, a type 5 update with state 1 opens it, while a type 2 update does
		// not.
		if ((autoCheckUpdate && data != null) || (data != null && data.type == 5)) {
			updateManager.showConfirmDialog(data, false);
		}
	}

	@Override
	public final void exit() {
		// Tears down the update manager before unbinding; afterwards coreManager is null, so
		// queries return their defaults.
		if (updateManager != null) {
			updateManager.exit();
			updateManager = null;
		}
		if (coreManager != null) {
			coreManager.unbindService();
			coreManager = null;
		}
	}

	@Override
	public final PushData getAvailablePushData(String pkgName) {
		if (coreManager == null) return null;
		List<PushData> datas = coreManager.getPushDataList(pkgName);
		if (datas == null || datas.size() <= 0) return null;
		// Only the first entry of the client's list is offered.
		return datas.get(0);
	}

	@Override
	public final ControllerInfo getControllerInfo(String name) {
		return coreManager == null || !isServiceEnable() ? null : coreManager.getControllerInfo(name);
	}

	@Override
	public final PushData getGameInstallMsg() {
		return coreManager == null || !isServiceEnable() ? null : coreManager.getActivePushData();
	}

	@Override
	public final String getGid() {
		// Gives an empty string rather than null when there is no client.
		if (coreManager == null) return "";
		return coreManager.getGid();
	}

	@Override
	public final PushPkgUnit getPkgUnit(String pkgName) {
		return coreManager != null ? coreManager.getPkgUnit(pkgName) : null;
	}

	/**
	 * 通过编号获取其中推送信息
	 * 
	 * @param pushId 推送编号
	 * @param pkgName 包名
	 * @return 推送信息 ， 为null表示不存在
	 * */
	@Override
	public final PushData getPushData(long pushId, String pkgName) {
		return coreManager != null ? coreManager.getPushDataById((int) pushId, pkgName) : null;
	}

	@Override
	public final PushData getUpdateInfo(String pkgName) {
		PushData data = queryUpdateInfo(pkgName);
		// A state of 0 or below, including the 0 returned when there is no client, counts as no
		// update.
		if (data != null && getUpdateState(data, pkgName) > 0) {
			return data;
		} else {
			return null;
		}
	}

	@Override
	public final void handlePushData(int id, boolean hasExist) {
		handlePushData(id, hasExist, null);
	}

	@Override
	public final void handlePushData(int pushId, boolean hasExist, String pkgName) {
		if (coreManager != null) {
			PushData data = coreManager.getPushDataById(pushId, pkgName);
			// A missing record or hasExist false means the push should not be shown; a record that
			// still exists is deleted with its files and logged as stat 2, and a null record
			// causes no action.
			if (data == null || !hasExist) {
				// 推送已经不存在,干掉它
				if (data != null) {
					if (coreManager != null) {
						coreManager.deletePushData(pushId, true, pkgName);
					}
					addStatItem(data.id, 2);
				}
			} else {
				// 发出广播
				Intent mIntent = new Intent("com.brisato.push.notification");
				mIntent.putExtra("data", data.getBundle());
				mIntent.putExtra("package", mContext.getPackageName());
				mContext.sendBroadcast(mIntent);
				addStatItem(data.id, 1);
			}
		}
	}

	@Override
	public final void initialize() {
		Intent intent = new Intent(mContext, BrisatoControllerService.class);
		// The icon only reaches the service start intent if setIconResource ran before
		// initialize(); later calls send it through sendKeyValue instead.
		if (iconResId > 0) {
			intent.putExtra("iconResId", iconResId);
		}
		mContext.startService(intent);
		coreManager = new PushServiceClient(mContext, new Handler(mContext.getMainLooper()));
		coreManager.setPushListener(this);
		coreManager.setControllerInfoListener(this);
		// autoUpdate runs before the dialog check, so the big image stays closed while the confirm
		// or retry dialog it may have opened is showing.
		coreManager.setServiceReadyListener(new ServiceReadyListener() {
			@Override
			public final void onServiceReady(Object obj, boolean succ) {
				if (succ) {
					autoUpdate();
					if (autoRecomdImg && updateManager != null) {
						boolean isUpdate = updateManager.confirmDialog != null && updateManager.confirmDialog.isShowing() ||
								updateManager.retryDialog != null && updateManager.retryDialog.isShowing();
						if (!isUpdate) {
							showRecomdImg();
						}
					}
				}
				// The external listener is notified whether or not the service came up.
				if (serviceReadyListener != null) {
					serviceReadyListener.onServiceReady(obj, succ);
				}
			}
		});
		// Binding comes last so all listeners are in place before any ready callback.
		coreManager.bindService();
	}

	@Override
	public final void initialize(boolean autoShowRecomdImg) {
		// The flag is set before initialize() so the ready callback reads the new value.
		autoRecomdImg = autoShowRecomdImg;
		initialize();
	}

	@Override
	public final void installUpdate() {
		// Installs only an update that getUpdateInfo accepts, so it needs a ready client and a
		// state above 0.
		PushData data = getUpdateInfo(null);
		if (data == null) {
			Log.e("BrisatoPush", "WHY PUSH DATA IS NULL? PLEASE CHECK UPDATE AGAIN!");
			return;
		}
		if (updateManager == null) {
			Log.e("BrisatoPush", "BRISATO PUSH INTERNAL EXCEPTION: UPDATE MANAGER IS NULL!");
			return;
		}
		updateManager.installApk(data);
	}

	@Override
	public final boolean isExistRecomdImg() {
		if (mContext == null) return false;
		PushData info = getAvailablePushData(mContext.getPackageName());
		return info != null;
	}

	@Override
	public final boolean isExistUpdate() {
		if (coreManager == null) return false;
		PushData data = queryUpdateInfo(null);
		return data != null && getUpdateState(data, null) > 0;
	}

	@Override
	public final boolean isExistUpdateForce() {
		PushData data = queryUpdateInfo(null);
		// Same test as isExistUpdate, plus type 5.
		return data != null && getUpdateState(data, null) > 0 && data.type == 5;
	}

	@Override
	public final boolean isServiceEnable() {
		return coreManager == null ? false : coreManager.isServiceEnable();
	}

	@Override
	public final void pause() {
		if (coreManager != null) {
			// With no listener set, the client cannot call back into this object until resume()
			// sets it again.
			coreManager.setPushListener(null);
		}
	}

	@Override
	public final void removeCheckUnit(String pkgName) {
		if (coreManager != null) {
			coreManager.clearPackage(pkgName);
		}
	}

	@Override
	public final void resume() {
		if (coreManager != null) {
			coreManager.setPushListener(this);
		}
		// remove the leftover installer file
		if (updateManager != null && updateManager.installingInfo != null) {
			if (new File(updateManager.installingInfo.filepath).exists()) {
				new File(updateManager.installingInfo.filepath).delete();
			}
		}
	}

	@Override
	public final void setAutoCheckUpdate(boolean auto) {
		this.autoCheckUpdate = auto;
	}

	@Override
	public final void setAutoRecomdImg(boolean autoShow) {
		autoRecomdImg = autoShow;
	}

	@Override
	public final void setChannelCode(String channel) {
		if (coreManager != null) {
			coreManager.sendKeyValue("channel", channel);
		}
	}

	@Override
	public final void setControllerInfoListener(ControllerEvents.ControllerInfoListener listener) {
		this.controllerInfoListener = listener;
	}

	@Override
	public final void setDownalodProcessListener(DownloadProcessListener listener) {
		this.downloadListener = listener;
	}

	@Override
	public final void setIconResource(int iconResId) {
		// getDrawable throws on an unknown id; the exception is printed and iconResId keeps its
		// old value. A valid id such as 2131165184 is stored and sent as the string "2131165184".
		if (iconResId > 0) {
			try {
				Drawable dr = mContext.getResources().getDrawable(iconResId);
				this.iconResId = iconResId;
				if (dr != null && mContext != null && coreManager != null) {
					coreManager.sendKeyValue("icon", iconResId + "");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			Log.e("Brisato Push", "res id < 0 ?");
		}
	}

	@Override
	public final void setServiceReadyListener(ServiceReadyListener listener) {
		this.serviceReadyListener = listener;
	}

	@Override
	public final void setVersionId(int versionId) {
		if (coreManager != null) {
			// The version id is sent under the key "class" as a decimal string.
			coreManager.sendKeyValue("class", versionId + "");
		}
	}

	@Override
	public final void showRecomdImg() {
		if (mContext == null) return;
		PushData pushData = getAvailablePushData(mContext.getPackageName());
		if (pushData != null) {
			PushPkgUnit unit = getPkgUnit(pushData.belongPkg);
			if (unit == null) {
				Log.e("MSG", "pkg unit is null");
				return;
			}
			long pushId = pushData.id;
			String path = pushData.bigImagePath(unit);
			// Continues only for a non-negative id with an image path, when isLaunchActivity holds
			// and the context is an Activity.
			if (pushId >= 0 && path != null) {
				if (!BrisatoConfig.isLaunchActivity(mContext)) return;
				if (!(pushData.hasDisplay) && mContext != null && mContext instanceof Activity) {
					GlobalLog.v("START DISPLAY RECOMD IMG");
					// hasDisplay is set and saved through setPushData before the launch, so the
					// image is marked shown even if the PNG below is missing.
					pushData.hasDisplay = true;
					coreManager.setPushData(pushData, null);
					Intent intent = new Intent(mContext, InfoActivity.class);
					intent.putExtra("view", 3);
					// The file name is bigImgDir followed by bigImgId and ".png"; for example,
					// directory "/imgs/" and id 12 give "/imgs/12.png".
					File bigImg = new File(unit.bigImgDir + pushData.bigImgId + ".png");
					if (bigImg.exists()) {
						intent.putExtra("push_path", bigImg.getAbsolutePath());
						intent.putExtra("push_id", (int) pushData.id);
						intent.putExtra("source", 1);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}
				}
			}
		}
	}

	@Override
	public final void showRecomdUI() {
		if (mContext == null) return;
		Intent intent = new Intent(mContext, InfoActivity.class);
		// NEW_TASK lets the launch work from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	@Override
	public final void startCheckPushData(String pkgName, String gid) {
		if (coreManager != null) {
			coreManager.startCheckPushData(pkgName, gid);
		}
	}

	@Override
	public final void startDownload(PushData data) {
		// Downloads need an enabled service and log an error otherwise; stopDownload ignores the
		// request silently.
		if (coreManager != null && coreManager.isServiceEnable()) {
			coreManager.downloadPushData(data, mContext.getPackageName());
		} else {
			Log.e("MSG", "Push service manager is invalid");
		}
	}

	@Override
	public final void startService() {
		// Resolves the controller service intent for this package by name and starts it only if
		// one was found.
		Intent intent = BrisatoRecomd.getIntentServiceByName(mContext, "com.brisato.controller.service", mContext.getPackageName());
		if (intent != null && mContext != null) {
			mContext.startService(intent);
		}

	}

	@Override
	public final void stopDownload(PushData data) {
		if (coreManager != null && coreManager.isServiceEnable()) {
			coreManager.stopPushData(data, mContext.getPackageName());
		}
	}

	@Override
	public final void syncCheckComponent(List<PackageConfig> components) {
		// Only packages whose name starts with "com.brisato" upload their component list.
		if (coreManager != null && mContext != null && mContext.getPackageName().startsWith("com.brisato")) {
			coreManager.syncPackages(components);
		}
	}

	@Override
	public final void refreshCheckUnit(String pkgName) {
		// Calls clearPkgData, while removeCheckUnit calls clearPackage.
		if (coreManager != null) {
			coreManager.clearPkgData(pkgName);
		}
	}

}
