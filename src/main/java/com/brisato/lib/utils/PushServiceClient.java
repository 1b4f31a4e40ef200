/*
 * Client side of the push/controller command service, binding through `CmdServiceManager` with the
 * action set in the constructor. Queries send a numbered command with a `Bundle`, usually carrying
 * `"pkg"`, through `sendCommand` or `sendCommandForResults` and turn the reply into a result.
 * One-way operations build a numbered `CmdMessage` and pass it to `sendMessage`. Replies pushed by
 * the service arrive in `onMessageReceived`, which routes command 2 to the push listener and 21 to
 * the controller listener.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.ControllerInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PushServiceClient extends CmdServiceManager {

	private ControllerCallbacks.ControllerInfoListener controllerListener;
	private PushStateListener pushListener;

	public PushServiceClient(Context context, Handler handler) {
		super(context, handler);
		this.serviceAction = "com.brisato.controller.service";
	}

	/**
	 * Sends command 17 with the id narrowed to int and returns the reply's `"res"`. It returns 0
	 * when `data` or the context is null or there is no reply. A null `pkg` means the caller's own
	 * package.
	 */
	public final int queryDataState(PushData data, String pkg) {
		if (data == null) {
			return 0;
		}

		if (this.mContext == null) {
			return 0;
		}

		if (pkg == null) {
			pkg = this.mContext.getPackageName();
		}

		int dataId = (int) data.id;
		Bundle bundle = new Bundle();
		bundle.putInt("id", dataId);
		bundle.putString("pkg", pkg);

		bundle = sendCommand(17, bundle);
		if (bundle != null) {
			return bundle.getInt("res");
		}

		return 0;
	}

	/**
	 * Same request shape as `queryDataState`, but with command 16.
	 */
	public final int checkUpdateGenTime(PushData data, String pkg) {

		if (data == null) {
			return 0;
		}

		if (this.mContext == null) {
			return 0;
		}

		if (pkg == null) {
			pkg = this.mContext.getPackageName();
		}

		int dataId = (int) data.id;
		Bundle bundle = new Bundle();
		bundle.putInt("id", dataId);
		bundle.putString("pkg", pkg);

		bundle = sendCommand(16, bundle);
		if (bundle != null) {
			return bundle.getInt("res");
		}

		return 0;
	}

	/**
	 * Returns null when `isServiceEnable()` is false or command 20 gets no reply.
	 */
	public final PushData getActivePushData() {
		PushData data = null;

		if (isServiceEnable()) {
			Bundle bundle = new Bundle();
			bundle.putString("pkg", this.mContext.getPackageName());

			bundle = sendCommand(20, bundle);

			if (bundle == null) {
				data = null;
			} else {
				data = new PushData(bundle);
			}
		}

		return data;
	}

	/**
	 * Command 2 needs both a data bundle and `"pkg"`; the `DownloadFileTask` built from that
	 * bundle supplies the task id and state passed to the listener. Command 21 only signals that
	 * the key map was loaded.
	 */
	@Override
	protected final void onMessageReceived(CmdMessage message) {
		super.onMessageReceived(message);
		Bundle bundle;
		DownloadFileTask result;
		if (message.getCmd() == 2) {
			bundle = message.getDataBundle();
			if (bundle == null) {
				return;
			}
			String pkg = message.getString("pkg");
			if (pkg == null) {
				return;
			}
			result = new DownloadFileTask(bundle);
			if (this.pushListener != null) {
				this.pushListener.onPushStateChanged(result.taskId,
						result.state, pkg, result);
			}
		} else if (message.getCmd() == 21) {
			if (this.controllerListener != null) {
				this.controllerListener.onKeyMapLoaded();
			}
		}
	}

	/**
	 * Command 7. Note that `"dataid"` is written as an int here, but as a long by `stopPushData`
	 * and `downloadPushData`.
	 */
	public final void deletePushData(int dataId, boolean isIncludeFile,
			String packageName) {
		CmdMessage message = new CmdMessage(7);
		message.putInt("dataid", dataId);
		if (message.data != null) {
			message.data.putBoolean("isIncludeFile", isIncludeFile);
		}
		message.putString("pkg", packageName);
		sendMessage(message);
	}

	public final void stopPushData(PushData pd, String pkg) {
		if (pd == null) {
			Log.e(TAG, "Why push data is null when stop?");
			return;
		}

		CmdMessage msg = new CmdMessage(4);
		msg.putLong("dataid", pd.id);
		msg.putString("pkg", pkg);
		sendMessage(msg);
	}

	/**
	 * Command 19. Returns null for a null device name, a disabled service or a missing reply.
	 */
	public final ControllerInfo getControllerInfo(String deviceName) {
		ControllerInfo info = null;

		if (deviceName != null) {
			if (isServiceEnable()) {
				Bundle bundle = new Bundle();
				bundle.putString("deviceName", deviceName);
				bundle.putString("pkg", this.mContext.getPackageName());
				bundle = sendCommand(19, bundle);

				if (bundle != null) {
					info = new ControllerInfo(bundle);
				}
			}
		}

		return info;
	}

	/**
	 * Command 0. Returns null while `service` is null or when there is no reply.
	 */
	public final PushData getPushData(String pkg) {

		if (this.service != null) {
			Bundle bundle = new Bundle();
			bundle.putString("pkg", pkg);
			bundle = sendCommand(0, bundle);
			if (bundle == null) {
				return null;
			}
			return new PushData(bundle);
		}

		return null;
	}

	/**
	 * Never returns null. The list is empty without a service or a reply, and otherwise holds one
	 * `PushData` per returned bundle from command 8.
	 */
	public final List getPushDataList(String pkg) {
		List list = new ArrayList();

		if (this.service != null) {

			if (pkg == null && this.mContext != null) {
				pkg = this.mContext.getPackageName();
			}

			Bundle bundle = new Bundle();
			bundle.putString("pkg", pkg);
			Bundle[] bundles = sendCommandForResults(8, bundle);

			if (bundles == null) {
				return list;
			}

			for (Bundle bun : bundles) {
				list.add(new PushData(bun));
			}
		}

		return list;
	}

	public final PushData getPushDataById(int dataId, String pkg) {

		if (this.service != null) {
			Bundle bundle = new Bundle();
			bundle.putString("pkg", pkg);
			bundle.putInt("id", dataId);
			bundle = sendCommand(6, bundle);
			if (bundle == null) {
				return null;
			}
			return new PushData(bundle);
		}

		return null;
	}

	/**
	 * Command 9 carries the data's own bundle as the message payload.
	 */
	public final void setPushData(PushData data, String packageName) {
		CmdMessage message = new CmdMessage(9);
		message.setData(data.getBundle());
		message.putString("pkg", null);
		sendMessage(message);
	}

	public final void sendKeyValue(String key, String value) {
		CmdMessage message = new CmdMessage(5);
		message.putString("key", key);
		message.putString("value", value);
		sendMessage(message);
	}

	/**
	 * Packs each config into a bundle with `pkg`, `apkcode`, `vid` and `channel`, then sends all
	 * of them under `"list"` as command 10 once the iterator is exhausted. An empty list still
	 * sends command 10 with an empty `"list"`.
	 */
	public final void syncPackages(List configs) {
		CmdMessage message = new CmdMessage(10);
		ArrayList bundles = new ArrayList();
		Iterator iterator = configs.iterator();
		while (true) {
			if (!(iterator.hasNext())) {
				message.data.putParcelableArrayList("list",
						bundles);
				sendMessage(message);
				return;
			}
			PackageConfig config = (PackageConfig) iterator.next();
			Bundle bundle = new Bundle();
			bundle.putString("pkg", config.packageName);
			bundle.putInt("apkcode", config.apkCode);
			bundle.putInt("vid", config.versionId);
			bundle.putString("channel", config.channelCode);
			bundles.add(bundle);
		}
	}

	/**
	 * Command 13 records operation `op` against push id `pid`.
	 */
	public final void addStatItem(long dataId, int op) {
		CmdMessage message = new CmdMessage(13);
		message.putLong("pid", dataId);
		message.putInt("op", op);
		sendMessage(message);
	}

	public final void clearPackage(String packageName) {
		CmdMessage message = new CmdMessage(11);
		message.putString("pkg", packageName);
		sendMessage(message);
	}

	public final void downloadPushData(PushData data, String packageName) {
		CmdMessage message = new CmdMessage(3);
		message.putLong("dataid", data.id);
		message.putString("pkg", packageName);
		message.putString("md5", data.md5File);
		sendMessage(message);
	}

	public final void setPushListener(PushStateListener listener) {
		this.pushListener = listener;
	}

	public final void setControllerInfoListener(ControllerCallbacks.ControllerInfoListener listener) {
		this.controllerListener = listener;
	}

	public final void setServiceReadyListener(ServiceReadyListener listener) {
		setListener(listener);
	}

	/**
	 * Command 12 asks the service to check for new push data for the package, using the given gid.
	 */
	public final void startCheckPushData(String packageName, String gid) {
		CmdMessage message = new CmdMessage(12);
		message.putString("pkg", packageName);
		message.putString("gid", gid);
		sendMessage(message);
	}

	public final String getGid() {
		// Command 18 takes no arguments. The method returns null when there is no reply.
		Bundle bundle = sendCommand(18, null);
		if (bundle != null) {
			return bundle.getString("gid");
		}

		return null;
	}

	public final void clearPkgData(String pkg) {
		CmdMessage message = new CmdMessage(15);
		message.putString("pkg", pkg);
		sendMessage(message);
	}

	/**
	 * Sends command 14 and uses only the first returned bundle. `PushPkgUnit` reads that bundle's
	 * `"pkg"` and loads the package's data from this process's preferences.
	 */
	public final PushPkgUnit getPkgUnit(String pkg) {
		Bundle pkgb = new Bundle();
		pkgb.putString("pkg", pkg);

		Bundle[] bundles = this.sendCommandForResults(14, pkgb);
		if (bundles != null && bundles.length > 0) {
			return new PushPkgUnit(this.mContext, bundles[0]);
		} else {
			return null;
		}
	}

}
