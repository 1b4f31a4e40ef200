package com.brisato.lib.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.AppUtils;
import com.brisato.lib.DeviceInfo;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.LaunchHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that polls a server for push messages on behalf of each registered package,
 * downloads their images and APKs, posts notifications and answers binder queries from client
 * apps. Timers, download callbacks and client commands all feed into the same per-package data
 * held by pkgUnitManager.
 */
public class BrisatoControllerService extends CmdService implements KeyMapManager.LoadCallback, DownloadDispatcher,
		UpdateController, DownloadListener, FinishListener, MsgListener {
	/**
	 * Serves two purposes: it is the Handler message code for the polling loop, and it is added to
	 * a push id to form the notification id, so push 5 is posted as notification 1029.
	 */
	private static final int MSG_LOOP = 1024;
	CoreRequestManager pushManager;
	MsgStatistics statManager;
	PushDataInfoManager pkgUnitManager;
	KeyMapManager deviceManager;
	private BrisatoConfig appConfig;
	private NetUrls urlBuilder;
	private NotificationManager notificationManager;
	private UpdateManager updateManager;
	private DriverLoader driverLoader;
	/**
	 * Each MSG_LOOP runs checkPushLoop, which queues the next MSG_LOOP itself, so one message
	 * keeps the loop going.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_LOOP) {
				checkPushLoop();
			}
		}
	};
	private String TAG = "BrisatoControllerService";
	private long lastCheckAllTime = 0;
	private long lastCheckTime = 0;
	long lastCleanTime = 0;
	private int iconResId = -1;
	List retryTasks;

	/**
	 * Turns an action string such as "brisato=2#gameid=15#customid=7" into a main-UI launch intent
	 * with extras op=2, gameId=15, customId=7. Fields that are missing or do not parse stay at -1.
	 * Returns null when the prefix is absent or no launch intent can be built.
	 */
	private Intent parseActionIntent(String action) {
		if (action.startsWith("brisato=")) {
			// Everything after the first carriage return is dropped, and any remaining CR or LF
			// characters are stripped, so trailing text on later lines never reaches the parser.
			int pos = action.indexOf("\r");
			if (pos > 0)
				action = action.substring(0, pos);
			action = action.replace("\r", "");
			action = action.replace("\n", "");
			String[] subStr = action.split("#");
			int brisato = -1;
			long gameid = -1;
			long customId = -1;
			for (String str : subStr) {
				// Only the text between the first and second '=' is used as the value. Tokens with
				// no '=' are ignored.
				String[] split = str.split("=");
				String key, value;
				if (split.length > 1) {
					key = split[0].trim();
					value = split[1];
					if (key.equals("brisato")) {
						try {
							brisato = Integer.parseInt(value);
						} catch (Exception e) {
						}
					} else if (key.equals("gameid")) {
						try {
							gameid = Long.parseLong(value);
						} catch (Exception e) {
						}
					} else if (key.equals("customid")) {
						try {
							customId = Long.parseLong(value);
						} catch (Exception e) {
						}
					}
				}
			}
			Intent intent = LaunchHelper.getLaunchIntent(this, "com.brisato.ui.main");
			if (intent == null)
				return null;
			intent.putExtra("op", brisato);
			intent.putExtra("gameId", gameid);
			intent.putExtra("customId", customId);
			// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices get NEW_TASK
			// alone.
			intent.setFlags(AppUtils.getSdkInt() >= 11 ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
					: Intent.FLAG_ACTIVITY_NEW_TASK);
			return intent;
		}
		return null;
	}

	/**
	 * Ignores ids of 0 or below and ids that do not resolve to a drawable. Any exception leaves
	 * iconResId as it was. An accepted id is also persisted so a later onCreate can restore it.
	 */
	private void applyIcon(int iconId) {
		try {
			if (iconId <= 0 || (getResources().getDrawable(iconId)) == null)
				return;
			iconResId = iconId;
			if (pkgUnitManager != null)
				pkgUnitManager.saveAppIconId(iconResId, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts an APK download for a push the user asked for, unless a task with the same key is
	 * already running. If the APK is already on disk, it is installed instead of being downloaded
	 * again.
	 */
	private void prepareDownload(PushData data) {
		if (pushManager == null || updateManager == null) {
			Log.e(TAG, "manager is null");
			return;
		}
		if (data == null) {
			Log.e(TAG, "Push data is null");
			return;
		}
		final PushPkgUnit startUnit = pkgUnitManager.getPkgUnit(data.belongPkg);
		if (startUnit == null) {
			Log.e(TAG, "start unit is null");
			return;
		}
		startUnit.initDirs(getApplicationContext());
		if (!pushManager.isTaskRunning(data.getKey())) {
			GlobalLog.e("NO DOWNLOADING TASK, STOP IT PENDING AND ADD TO DOWNLOAD LIST");
			final File apkFile = new File(startUnit.filesDir + data.id + ".apk");
			if (!apkFile.exists()) {
				// Cancels any queued request for this data first, so only the task submitted below
				// remains for it.
				pushManager.cancelRequest(data);
				MultiDownloadTask task = new MultiDownloadTask(3, data.url,
						startUnit.filesDir, String.valueOf(data.id) + ".apk", 0, data.md5File);
				task.attach = new PushData(data);
				task.token = data.getKey();
				task.putParam("belongpkg", getPackageName());
				pushManager.submitDownload(task);
			} else {
				updateManager.installApk(data);
			}
		} else {
			GlobalLog.e("EXIST DOWNLOADING TASK, SKIP");
		}
	}

	/**
	 * Expects {"msgCount":n,"msgList":[...]}. Each valid entry is stored or updated for gamePkg,
	 * then passed to checkPushData.
	 */
	private void parsePushMessages(String json, String gamePkg) {
		if (json == null || json.length() == 0)
			return;
		final PushPkgUnit pkgUnit = pkgUnitManager.getPkgUnit(gamePkg);
		if (pkgUnit == null) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			final int msgCount = jsonObject.optInt("msgCount");
			// check_server_time is written by onRequestResult when a newer server timestamp
			// arrives. It is applied here even when the list turns out empty, so the next request
			// is made from the new time.
			final long serverTime = pkgUnit.prefs.getLong("check_server_time");
			pkgUnit.setServerTime(serverTime);
			GlobalLog.d("SAVE SERVER TIME: " + serverTime);
			if (msgCount == 0) {
				return;
			}
			final JSONArray array = jsonObject.getJSONArray("msgList");
			if (array == null || array.length() == 0) {
				return;
			}
			final boolean hasBrisato = LaunchHelper.hasPreviousVersion(this);
			for (int i = 0; i < array.length(); i++) {
				final JSONObject obj = array.getJSONObject(i);
				final String content = obj.optString("content");
				final long id = obj.optLong("id", -1);
				final long imgId = obj.optLong("imgid", -1);
				final String title = obj.optString("title");
				final int type = obj.optInt("type", -1);
				final String uri = obj.optString("url");
				final String pkgName = obj.optString("packagename");
				final int version = obj.optInt("version");
				final int updateAll = obj.optInt("resupdate", 0);
				final long bigImgId = obj.optLong("bigimgid", -1);
				final String fullContent = obj.optString("fullcontent");
				final String md5Img = obj.optString("md5imgid");
				final String md5BigImg = obj.optString("md5bigimgid");
				final String md5Apk = obj.optString("md5filename");
				final String expireStr = obj.optString("expiretime");
				long expireTime = 0;
				// optString returns "" for a missing key. That fails to parse and leaves
				// expireTime at 0, which means no expiry. Entries whose expiry time has already
				// passed are skipped.
				if (expireStr != null)
					try {
						expireTime = Long.parseLong(expireStr);
						if (expireTime > 0 && System.currentTimeMillis() > expireTime)
							continue;
					} catch (Exception e) {
					}
				// id and type default to -1, so entries lacking either are skipped.
				if (id < 0 || type < 0)
					continue;
				// A packagename shorter than 3 characters is treated as absent, and the message
				// then targets gamePkg.
				final String pn = (pkgName == null || pkgName.length() < 3) ? gamePkg : pkgName;
				// When a previous version is present and this host is not one of the brisato
				// packages, messages of types 2 to 6 aimed at those packages are dropped.
				if (hasBrisato
						&& !isBrisatoPackage()
						&& (TextUtils.equals(pn, "com.brisato") || TextUtils.equals(pn, "com.brisato.play"))
						&& (type == 3 || type == 2 || type == 5 || type == 6 || type == 4)) {
					GlobalLog.e("DO NOT ACCEPT INSTALL BRISATO MSG WHEN HAS A PREVIOUS VERSION FOR NON-BRISATO");
					continue;
				}
				// An existing record is updated in place rather than replaced, so whatever state
				// the store keeps for that id carries over.
				PushData push = pkgUnitManager.getPushData(id, gamePkg);
				if (push == null) {
					push = new PushData(id, type, imgId, bigImgId, title, content, uri, pn, version, fullContent,
							md5Img, md5BigImg, md5Apk, expireTime, gamePkg);
					push.isResUpdate = (updateAll == 1);
					pkgUnitManager.addPushData(push, gamePkg);
					GlobalLog.e("MSG SAVE PUSH DATA: " + push);
				} else {
					push.assign(type, imgId, bigImgId, title, content, uri, pn, version, fullContent, md5Img, md5BigImg,
							md5Apk, expireTime, gamePkg);
					push.isResUpdate = (updateAll == 1);
					GlobalLog.e("MSG UPDATE PUSH DATA: " + push);
					pkgUnitManager.updatePushData(push, gamePkg);
				}
				GlobalLog.e("MSG HANDLE PUSH DATA: " + push);
				checkPushData(push, gamePkg);
			}
			pkgUnit.setServerTime(serverTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private boolean isBrisatoPackage() {
		return TextUtils.equals(getPackageName(), "com.brisato") || TextUtils.equals(getPackageName(), "com.brisato.play");
	}

	/**
	 * Picks the small notification icon in this order: msg_icon (brisato packages only), the
	 * application icon, the logo, a named drawable, and finally a system star. Resource exceptions
	 * propagate to the caller.
	 */
	private void resolveNotificationIcon() throws Exception {
		if (isBrisatoPackage()) {
			int id = getResources().getIdentifier("msg_icon", "drawable", getPackageName());
			if (id > 0) {
				iconResId = id;
				return;
			}
		}

		if (getResources().getDrawable(getApplicationInfo().icon) != null)
			iconResId = getApplicationInfo().icon;
		else if (getResources().getDrawable(getApplicationInfo().logo) != null)
			iconResId = getApplicationInfo().logo;
		else {
			final String[] names = new String[] { "msg_icon", "icon", "logo", "ic_launcher" };
			for (final String name : names) {
				int id = getResources().getIdentifier(name, "drawable", getPackageName());
				if (id > 0) {
					iconResId = id;
					break;
				}
			}
			if (iconResId <= 0)
				iconResId = android.R.drawable.btn_star_big_on;
		}
	}

	/**
	 * Brings one push up to date: it removes the push if expired, queues any missing or refreshed
	 * images, queues the APK for types 3 to 6 when downloads are allowed, and then tries to show
	 * it. Returns true only when a notification was posted.
	 */
	private boolean checkPushData(PushData data, String pkgName) {
		if (data == null)
			return false;

		GlobalLog.v("CHECK PUSH DATA: " + data + " FOR PKG: " + pkgName);
		if (data.expireTime > 0 && System.currentTimeMillis() > data.expireTime) {
			GlobalLog.v("DELETE EXPIRE PUSH DATA: " + data);
			pkgUnitManager.dismissPushData(data.id, true);
			return false;
		}

		// Stays false when the unit is unknown or its folders cannot be created. In that case no
		// downloads are queued, and the push is shown only if its files already exist.
		boolean dir = false;
		if (pkgName != null) {
			PushPkgUnit unit = pkgUnitManager.getPkgUnit(pkgName);
			if (unit != null) {
				unit.initDirs(this);
				final File imgRoot = new File(unit.imgDir);
				if (!imgRoot.exists() && !imgRoot.mkdirs())
					Log.e(TAG, "CANNOT CRAEATE FOLDER: " + unit.imgDir);
				else {
					final File fileRoot = new File(unit.filesDir);
					if (fileRoot.exists() || fileRoot.mkdirs())
						dir = true;
					else
						Log.e(TAG, "CANNOT CRAEATE FOLDER: " + unit.filesDir);
				}
			}
		}
		if (!dir)
			return tryShowPush(data, pkgName);
		else {
			PushPkgUnit startUnit = pkgUnitManager.getPkgUnit(pkgName);
			if (startUnit == null)
				return false;
			startUnit.initDirs(getApplicationContext());
			if (data.imgId > 0) {
				final File f = new File(startUnit.imgDir + data.imgId + ".png");
				// An image is fetched again when resupdate was set, even if the file already
				// exists.
				if (!f.exists() || data.isResUpdate) {
					GlobalLog.v("img download: " + f.exists() + " " + data.isResUpdate);
					DownloadFileTask task = new DownloadFileTask(2,
							urlBuilder.getUrl(2) + "?imgid=" + data.imgId,
							startUnit.imgDir, String.valueOf(data.imgId) + ".png", 0, data.md5Img);
					task.attach = data;
					task.token = data.imageKey(false);
					task.putParam("belongpkg", pkgName);
					pushManager.addTask(task, false);
				}
			}
			if (data.bigImgId > 0) {
				final File f = new File(startUnit.bigImgDir + data.bigImgId + ".png");
				if (!f.exists() || data.isResUpdate) {
					GlobalLog.v("big img download: " + f.exists() + " " + data.isResUpdate);
					DownloadFileTask task = new DownloadFileTask(4,
							urlBuilder.getUrl(4) + "?imgid=" + data.bigImgId,
							startUnit.bigImgDir, String.valueOf(data.bigImgId) + ".png", 0, data.md5ImgBig);
					task.attach = data;
					task.token = data.imageKey(true);
					task.putParam("belongpkg", pkgName);
					pushManager.addTask(task, false);
				}
			}
			if ((data.type == 3 || data.type == 6 || data.type == 5 || data.type == 4)
					&& CoreRequestManager.isDownloadAllowed(this)) {
				// Types 4 and 5 are dropped, files included, once their status is negative, and no
				// APK is fetched for them.
				if(data.type == 5 || data.type == 4){
					if(pkgUnitManager != null){
						int state = pkgUnitManager.getPushStatus(data, pkgName);
						if(state < 0) {
							pkgUnitManager.dismissPushData(data.id, true);
							return false;
						}
					}
				}
				final PushPkgUnit unit = pkgUnitManager.getPkgUnit(pkgName);
				if (unit == null) {
					Log.e(TAG, "start unit is null");
				} else {
					unit.initDirs(getApplicationContext());
					final File apkFile = new File(unit.filesDir + data.id + ".apk");
					if (!apkFile.exists()) {
						MultiDownloadTask task = new MultiDownloadTask(3, data.url,
								unit.filesDir, String.valueOf(data.id) + ".apk", 0, data.md5File);
						task.attach = new PushData(data);
						task.token = data.getKey();
						task.putParam("belongpkg", pkgName);
						pushManager.submitDownload(task);
					}
				}
			}
		}
		return tryShowPush(data, pkgName);
	}

	/**
	 * Shows a push only once the files its type needs are present. Type 3 needs both the image and
	 * the APK. Type 6 never posts a notification; it triggers cleanup of the unit. Unknown types
	 * return false.
	 */
	private boolean tryShowPush(PushData data, String pkgName) {
		final PushPkgUnit unit = pkgUnitManager.getPkgUnit(pkgName);
		if (unit == null)
			return false;
		switch (data.type) {
		case 1:
			if (unit.hasImage(data))
				return showNotification(data, pkgName);
			break;
		case 2:
			if (unit.hasImage(data))
				return showNotification(data, pkgName);
			else {
				GlobalLog.e("check img: " + unit.hasImage(data) + " is download: "
						+ pushManager.hasActiveTask("download:" + data.id));
			}
			break;
		case 3:
			if (unit.hasImage(data) && unit.hasApk(data))
				return showNotification(data, pkgName);
			break;
		case 4:
			if (unit.hasImage(data))
				return showNotification(data, pkgName);
			break;
		case 5:
			if (unit.hasImage(data))
				return showNotification(data, pkgName);
			break;
		case 6:
			unit.cleanupPushData();
			break;

		}
		return false;
	}

	/**
	 * Posts a notification only when status and generation time are both non-negative, there is no
	 * big image, and the API level is 11 or higher. The icon is resolved lazily on first use.
	 */
	private boolean showNotification(PushData data, String targetPkg) {
		GlobalLog.v("Prepare generate notification: " + data);
		if (targetPkg == null)
			targetPkg = getPackageName();
		PushPkgUnit pkgUnit = pkgUnitManager.getPkgUnit(targetPkg);
		if (pkgUnit == null)
			return false;
		if (pkgUnitManager.getPushStatus(data, targetPkg) < 0)
			return false;
		if (pkgUnitManager.checkUpdateGenTime(data, targetPkg) < 0)
			return false;
		if (data.bigImgId > 0) {
			GlobalLog.v("NOT GEN NOTIFICATION DUE TO BIG IMG FROM PKG: " + targetPkg);
			return false;
		}
		if (AppUtils.getSdkInt() < 11)
			return false;
		if (iconResId < 0)
			try {
				resolveNotificationIcon();
			} catch (Exception e) {
				e.printStackTrace();
			}
		Notification.Builder builder = new Notification.Builder(this).setContentTitle(data.title).setContentText(data.content)
				.setAutoCancel(true);

		if (iconResId > 0)
			builder.setSmallIcon(iconResId);

		if (data.imgId > 0) {
			final File f = new File(pkgUnit.imgDir + data.imgId + ".png");
			if (f.exists()) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(f.getAbsolutePath(), options);
				options.inSampleSize = 0;
				options.inJustDecodeBounds = false;
				Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
				// An image file that cannot be decoded is deleted. checkPushData queues a download
				// for missing images, so the next check fetches it again.
				if (bmp == null)
					f.delete();
				else
					builder.setLargeIcon(bmp);
			}
		}
		PendingIntent contentIntent = null;
		// Used as the PendingIntent request code. The modulo keeps it within int range, and using
		// the time means two notifications posted in different milliseconds never share a request
		// code.
		int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
		// Type 1 targets are tried in order: a URL longer than 5 characters, then an action in
		// fullContent, then the main UI when the target is this app, then the target package's
		// launcher. Each earlier option leaves intent set and skips the later ones.
		if (data.type == 1) {
			if (data.url != null && data.url.length() > 5) {
				final Uri uri = Uri.parse(data.url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("package", targetPkg);
				contentIntent = PendingIntent.getActivity(this, id, intent, 0);
				addStatItem(data.id, 3);
			} else {
				final String action = data.fullContent;
				Intent intent = null;
				if (action != null && action.length() > 3) {
					intent = parseActionIntent(action.toLowerCase());
					if (intent != null)
						contentIntent = PendingIntent.getActivity(this, id, intent, 0);
				}
				if (intent == null) {
					if (targetPkg != null && TextUtils.equals(targetPkg, getPackageName()))
						intent = LaunchHelper.getLaunchIntent(this, "com.brisato.ui.main");
					if (intent != null)
						contentIntent = PendingIntent.getActivity(this, id, intent, 0);
				}
				if (intent == null) {
					// Fall back to the launcher activity of the target package.
					try {
						PackageInfo pi = getPackageManager().getPackageInfo(targetPkg, 0);
						Intent intent2 = getPackageManager().getLaunchIntentForPackage(pi.applicationInfo.packageName);
						if (intent2 != null) {
							intent2.putExtra("package", targetPkg);
							intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							contentIntent = PendingIntent.getActivity(this, id, intent2, 0);
							addStatItem(data.id, 5);
						}
					} catch (PackageManager.NameNotFoundException e) {
					}
				}
			}
		} else {
			// All other types send a broadcast carrying the push bundle, the target package and
			// this host's package.
			Intent intent = new Intent("com.brisato.push.notification");
			intent.putExtra("data", data.getBundle());
			intent.putExtra("game_package", targetPkg);
			intent.putExtra("package", getPackageName());
			GlobalLog.i("SEND MSG ACTION: " + targetPkg);
			contentIntent = PendingIntent.getBroadcast(this, id, intent, 0);
		}

		// Types 4 and 5 stay in the store after being shown. Other types are dismissed with their
		// files kept, and a stat op 0 is saved. This happens before the null-intent check below.
		if (data.type != 5 && data.type != 4) {
			pkgUnitManager.dismissPushData(data.id, false);
			if (statManager != null)
				statManager.saveOperation(data.id, 0);
		}
		// With no way to open the push, it is removed along with its files instead of being shown.
		if (contentIntent == null) {
			pkgUnitManager.dismissPushData(data.id, true);
			return false;
		} else
			builder.setContentIntent(contentIntent);
		// Cancelling first makes a repost of the same push replace the old notification instead of
		// stacking a duplicate.
		notificationManager.cancel((int) (data.id + MSG_LOOP));
		// Notification.Builder.build() only exists from API 16; older levels use
		// getNotification().
		if (AppUtils.getSdkInt() < 16)
			notificationManager.notify((int) (data.id + MSG_LOOP), builder.getNotification());
		else
			notificationManager.notify((int) (data.id + MSG_LOOP), builder.build());
		return true;
	}

	@Override
	public final void onKeyMapLoaded() {
		broadcast(new CmdMessage(21));
	}

	/**
	 * Asks the server for the message list of one package. A brisato host sends its gid and config
	 * codes. Other hosts send the device id and the unit's own codes. pkgType is 1 if com.brisato
	 * is installed, 2 if only com.brisato.play is, and 0 otherwise.
	 */
	final void sendControllerInfo(String targetPkg) {
		PushPkgUnit pkgUnit = pkgUnitManager.getPkgUnit(targetPkg);
		if (pkgUnit == null) {
			return;
		}
		int pkgType = 0;
		if (AppUtils.isPackageInstalled(getApplicationContext(), "com.brisato"))
			pkgType = 1;
		else if (AppUtils.isPackageInstalled(getApplicationContext(), "com.brisato.play"))
			pkgType = 2;
		if (pkgUnit != null && statManager != null)
			if (isBrisatoPackage())
				pushManager.requestMessage(pkgUnit.getGid() + "", pkgUnit.getServerTime(), null,
						BrisatoConfig.getInstance().brisatoCode, BrisatoConfig.getInstance().channelCode,
						pkgUnit.packageName, pkgUnit.getApkCode(), pkgType);
			else
				pushManager.requestMessage(statManager.getDeviceId() + "", pkgUnit.getServerTime(), null,
						pkgUnit.getVersionId(), pkgUnit.getChannelCode(), pkgUnit.packageName, pkgUnit.getApkCode(),
						pkgType);
	}

	/**
	 * Checks one package at most once every 10 seconds and normally re-arms the MSG_LOOP timer.
	 * The pending MSG_LOOP is removed first, so the early returns below leave no loop message
	 * queued.
	 */
	public final void scheduleCheck(String pkgName) {
		if (mHandler == null)
			return;
		mHandler.removeMessages(MSG_LOOP);
		// Outside the hours passed to isInTimeRange, nothing is checked unless DEBUG is set; the
		// loop is only re-armed.
		if (!AppUtils.isInTimeRange(7, 23) && !BrisatoConfig.getInstance().DEBUG) {
			GlobalLog.w("Current time is not in 7AM to 10PM, don't check push message");
			Log.v(TAG, "CONTROLLER INFO FAILED DUE TO TIME LIMIT");
			mHandler.sendEmptyMessageDelayed(MSG_LOOP, BrisatoConfig.getInstance().intervalTime);
			return;
		}

		if (System.currentTimeMillis() - lastCheckTime > 10 * 1000) {
			PushPkgUnit pkgUnit = pkgUnitManager.getPkgUnit(pkgName);
			if (pkgUnit == null) {
				return;
			}
			if (statManager == null || pushManager == null)
				return;
			reportPkgStat(pkgUnit, true);
			lastCheckTime = System.currentTimeMillis();
			GlobalLog.v("check all push data");
			checkAllPushData(pkgName);
		}
		mHandler.sendEmptyMessageDelayed(MSG_LOOP, BrisatoConfig.getInstance().intervalTime);
	}

	/**
	 * Reloads the unit, cleans its files, then checks its pushes in order. The pass stops after
	 * two notifications have been posted.
	 */
	final void checkAllPushData(String targetPkg) {
		pkgUnitManager.reloadPackage(targetPkg);
		pkgUnitManager.cleanFiles(targetPkg);
		final List<PushData> dataList = pkgUnitManager.getPushList(targetPkg);
		GlobalLog.d("=========== start check pkg unit: " + targetPkg + " ============");
		GlobalLog.d("All PKG UNITS: " + pkgUnitManager.unitMap.size());
		GlobalLog.d("PKG UNIT SIZE: " + dataList.size());
		int count = 0;
		for (PushData push : dataList) {
			GlobalLog.d("CHECK DATA: " + push);
			if (checkPushData(push, targetPkg))
				count++;
			if (count >= 2)
				break;
		}
		GlobalLog.d("======================================================");
	}

	@Override
	public final int checkPushState(PushData data, String pkgName) {
		if (pkgUnitManager == null)
			return 0;
		return pkgUnitManager.checkUpdateGenTime(data, pkgName);
	}

	@Override
	public final void onDownloadStateChanged(int id, int result, DownloadFileTask task) {
		// Handles only download ids 3 (APK) and 2 (small image) as they are created in this class.
		// Big-image tasks (id 4) are not processed here.
		if (id == 3 || id == 2) {
			if (task.attach == null || !(task.attach instanceof PushData))
				return;
			final String belongPkg = ((PushData) task.attach).belongPkg;
			if (task != null) {
				// Forward the download result to the clients.
				CmdMessage msg = new CmdMessage(2);
				msg.setData(task.getBundle());
				msg.putString("pkg", belongPkg);
				broadcast(msg);
			}
			// The update manager gets first claim on APK downloads. If it consumes the task, no
			// push handling follows.
			if (id == 3 && updateManager.onDownloadUpdate(task))
				return;
			// 103 is treated as success: the push is shown if its files are now complete and stat
			// op 7 is saved. -3 is a verification failure: at most one delayed retry is scheduled
			// per push, guarded by isLocked.
			if (result == 103) {
				if (task.attach == null)
					return;
				GlobalLog.v("DOWNLOAD FILE SUCCESS: " + task + "\n" + task.attach);
				tryShowPush((PushData) task.attach, task.getParam("belongpkg"));
				if (statManager != null)
					statManager.saveOperation(((PushData) task.attach).id, 7);
			} else if (result == -3) {
				GlobalLog.e("DOWNLOAD FILE NO PASS VERIFY: " + task + "\n" + task.attach);
				if (task.attach == null)
					return;
				PushData data = pkgUnitManager.findPushData(((PushData) task.attach).id);
				if (data == null || data.isLocked)
					return;
				if (data != null && pushManager != null) {
					if (mHandler != null)
						mHandler.postDelayed(new DownloadRetryTask(task, data), 5000);
					data.isLocked = true;
				}
			}
		}
	}

	/**
	 * Holds a copy of the failed request, typed by whether it was an APK (MultiDownloadTask) or
	 * image request. The copy carries a locked copy of the push data.
	 */
	final class DownloadRetryTask implements Runnable {
		private boolean isImageRetry = false;
		private DownloadFileTask retryRequest;
		private BrisatoControllerService service = BrisatoControllerService.this;

		public DownloadRetryTask(DownloadFileTask req, PushData data) {
			if (!(req instanceof MultiDownloadTask)) {
				retryRequest = new DownloadFileTask(req);
				isImageRetry = true;
			} else {
				retryRequest = new MultiDownloadTask((MultiDownloadTask) req);
				isImageRetry = false;
			}
			final PushData newData = new PushData(data);
			newData.isLocked = true;
			retryRequest.attach = newData;
		}

		@Override
		public final void run() {
		}
	}

	/**
	 * requestId 0 is the check that returns a server timestamp. requestId 1 returns the message
	 * list. A failure in either (-1) is retried after 5 minutes. The retry is also recorded in
	 * retryTasks so onDestroy can cancel it.
	 */
	@Override
	public final void onRequestResult(int requestId, String taskId, int result, NetworkTask task) {
		if (task == null)
			return;
		if (requestId == 0) {
			if (result == 0) {
				Log.v(TAG, "check controller info[" + taskId + "]: " + task.getWebContent());
				long serverTime = 0;
				try {
					serverTime = Long.parseLong(task.getWebContent());
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// A timestamp of zero or less, or one that cannot be parsed, is ignored and no
				// fetch follows.
				if (serverTime <= 0)
					return;
				final String pkgName = (String) task.attach;
				if (pkgName == null)
					return;
				PushPkgUnit pkgUnit = pkgUnitManager.getPkgUnit(pkgName);
				if (pkgUnit == null) {
					return;
				}
				// Records when the first request of the day succeeded, whenever the request was
				// flagged with dayfirstreq=1.
				if (task.getParam("dayfirstreq") != null && task.getParam("dayfirstreq").equals("1"))
					pkgUnit.prefs.putLong("last_first_day", System.currentTimeMillis());
				Log.v(TAG, "get controller info[" + taskId + "]:  current time: " + pkgUnit.getServerTime()
						+ " server time: " + serverTime);
				// The message list is fetched only when the server time is newer than the unit's.
				// The new time is written to prefs, and parsePushMessages applies it once the list
				// arrives.
				if (serverTime > pkgUnit.getServerTime()) {
					if (pushManager != null)
						sendControllerInfo(pkgName);
					pkgUnit.prefs.putLong("check_server_time", serverTime);
				}
			} else if (result == -1) {
				Log.v(TAG, "check controller info[" + taskId + "]: failed");
				String pkgName = (String) task.attach;
				if (pkgName != null && mHandler != null && retryTasks != null) {
					RetryCheckTask retryTask = new RetryCheckTask(pkgName);
					retryTasks.add(retryTask);
					mHandler.postDelayed(retryTask, 5 * 60 * 1000);
				}
			}
		} else if (requestId == 1) {
			if (result == 0) {
				final String pkgName = (String) task.attach;
				if (pkgName == null)
					return;
				Log.v(TAG, "get controller info[" + pkgName + "] succ");
				parsePushMessages(task.getWebContent(), pkgName);
			} else if (result == -1) {
				String pkgName = (String) task.attach;
				if (pkgName == null)
					return;
				Log.v(TAG, "get controller info[" + pkgName + "] failed");
				if (pkgName != null && mHandler != null && retryTasks != null) {
					RetryGetInfoTask retryTask = new RetryGetInfoTask(pkgName);
					retryTasks.add(retryTask);
					mHandler.postDelayed(retryTask, 5 * 60 * 1000);
				}
			}
		}
	}

	/**
	 * Runs scheduleCheck again for a package whose timestamp check failed. It first removes itself
	 * from retryTasks.
	 */
	final class RetryCheckTask implements Runnable {
		private BrisatoControllerService service = BrisatoControllerService.this;
		private String pkgName;

		public RetryCheckTask(String pkgName) {
			this.pkgName = pkgName;
		}

		@Override
		public final void run() {
			if (service.retryTasks == null || service.pkgUnitManager == null)
				return;
			if (service.retryTasks != null)
				service.retryTasks.remove(this);
			if (pkgName == null)
				return;
			PushPkgUnit pkgUnit = service.pkgUnitManager.getPkgUnit(pkgName);
			if (pkgUnit == null)
				return;
			Log.v(TAG, "retry check controller info[" + pkgName + "]");
			if (pkgName != null)
				service.scheduleCheck(pkgName);
		}
	}

	/**
	 * Requests the message list again for a package whose fetch failed. It first removes itself
	 * from retryTasks.
	 */
	final class RetryGetInfoTask implements Runnable {
		private BrisatoControllerService service = BrisatoControllerService.this;
		private String pkgName;

		public RetryGetInfoTask(String pkgName) {
			this.pkgName = pkgName;
		}

		@Override
		public final void run() {
			if (service.retryTasks == null || service.pkgUnitManager == null)
				return;
			if (service.retryTasks != null)
				service.retryTasks.remove(this);
			if (pkgName == null)
				return;
			PushPkgUnit pkgUnit = service.pkgUnitManager.getPkgUnit(pkgName);
			if (pkgUnit == null)
				return;
			Log.v(TAG, "retry get controller info[" + pkgName + "]");
			if (pkgName != null)
				service.sendControllerInfo(pkgName);
		}
	}

	@Override
	public final void updatePushState(long id, boolean delFile) {
		if (pkgUnitManager == null)
			return;
		pkgUnitManager.dismissPushData(id, delFile);
	}

	/**
	 * Sends the check request for one package. A gid that is missing, "-1" or "null" triggers
	 * sendStat and is replaced by the device id. This app's own package always reports with the
	 * device id.
	 */
	final void reportPkgStat(PushPkgUnit pkgUnit, boolean isUserTrigger) {
		if (pkgUnit == null || statManager == null) {
			return;
		}
		String devId = pkgUnit.getGid();
		if (devId == null || devId.length() == 0 || devId.equals("-1") || devId.equals("null")) {
			statManager.sendStat(pkgUnit);
			devId = statManager.getDeviceId();
		}
		if (TextUtils.equals(pkgUnit.packageName, getPackageName())) {
			devId = statManager.getDeviceId();
			statManager.reportDeviceId();
		}
		final int codeVersion = AppUtils.getVersionCode(this, pkgUnit.packageName);
		int pkgType = 0;
		if (AppUtils.isPackageInstalled(getApplicationContext(), "com.brisato"))
			pkgType = 1;
		else if (AppUtils.isPackageInstalled(getApplicationContext(), "com.brisato.play"))
			pkgType = 2;
		if (isBrisatoPackage()) {
			pushManager.checkMessage(devId + "", pkgUnit.isFirstDayDue(), pkgUnit.packageName, null,
					BrisatoConfig.getInstance().brisatoCode, BrisatoConfig.getInstance().channelCode, codeVersion,
					isUserTrigger, pkgType);
			Log.v(TAG, "check controller information[N]: " + devId + "|" + pkgUnit.isFirstDayDue() + "|"
					+ pkgUnit.packageName
					+ "|" + BrisatoConfig.getInstance().brisatoCode + "|" + BrisatoConfig.getInstance().channelCode + "|"
					+ codeVersion + "|" + isUserTrigger + "|" + pkgType);
		} else {
			pushManager.checkMessage(devId + "", pkgUnit.isFirstDayDue(), pkgUnit.packageName, null,
					pkgUnit.getVersionId(), pkgUnit.getChannelCode(), codeVersion, isUserTrigger, pkgType);
			Log.v(TAG, "check controller information2[C]: " + devId + "|" + pkgUnit.isFirstDayDue() + "|"
					+ pkgUnit.packageName + "|" + pkgUnit.getVersionId()
					+ "|" + pkgUnit.getChannelCode() + "|" + codeVersion + "|" + isUserTrigger + "|" + pkgType);
		}
	}

	@Override
	public void addStatItem(long pid, int op) {
		if (statManager != null)
			statManager.saveOperation(pid, op);
	}

	@Override
	public final int verifyPushTarget(PushData data, String pkg) {
		if (pkgUnitManager == null)
			return -1;
		return pkgUnitManager.getPushStatus(data, pkg);
	}

	/**
	 * Binder handed to clients that bind with the controller action. Codes it does not handle fall
	 * through to CmdBinder.
	 */
	final class ControllerBinder extends CmdBinder {
		private BrisatoControllerService service = BrisatoControllerService.this;

		public ControllerBinder(CmdService service) {
			super(service);
		}

		@Override
		public final Bundle[] getPushList(int dataType) throws RemoteException {
			switch (dataType) {
			case 8: {
				if (service.pkgUnitManager != null) {
					List<PushData> dataList = service.pkgUnitManager.getAvailablePushData(service.getPackageName());
					List<Bundle> bundles = new ArrayList<Bundle>();
					Log.v(TAG, "TV PUSH LIST: " + dataList.size());
					if (dataList != null)
						for (PushData data : dataList)
							bundles.add(data.getBundle());
					return bundles.toArray(new Bundle[bundles.size()]);
				} else
					return null;
			}
			default:
				return super.getPushList(dataType);
			}
		}

		@Override
		public final Bundle[] queryBundles(int dataType, Bundle params) throws RemoteException {

			switch (dataType) {
			case 8: {
				if (service.pkgUnitManager != null) {
					// If the caller omits pkg, this host's own package is used.
					String targetPkg = params.getString("pkg");
					if (targetPkg == null)
						targetPkg = service.getPackageName();
					List<PushData> dataList = service.pkgUnitManager.getAvailablePushData(targetPkg);
					List<Bundle> bundles = new ArrayList<Bundle>();
					Log.v(TAG, "TV PUSH LIST: " + dataList.size());
					if (dataList != null)
						for (PushData data : dataList)
							bundles.add(data.getBundle());
					return bundles.toArray(new Bundle[bundles.size()]);
				} else
					return null;
			}
			case 14: {
				if (service.pkgUnitManager == null)
					break;
				String targetPkg = params.getString("pkg");
				PushPkgUnit pkgUnit = service.pkgUnitManager.getPkgUnit(targetPkg);
				if (pkgUnit == null)
					break;
				Bundle bundle = new Bundle();
				bundle.putString("pkg", pkgUnit.packageName);
				return new Bundle[] { bundle };
			}
			}
			return super.queryBundles(dataType, params);
		}

		@Override
		public final Bundle queryBundle(int dataType, long dataId) throws RemoteException {
			switch (dataType) {
			case 0: {
				if (service.pkgUnitManager == null)
					return null;
				PushData data = service.pkgUnitManager.getFirstPushData(null);
				if (data != null && service.pkgUnitManager.getPushStatus(data, null) > 0)
					return data.getBundle();
				return null;
			}
			case 1: {
				NetworkTask task = service.pushManager.findTask("update");
				if (task instanceof MultiDownloadTask)
					return ((MultiDownloadTask) task).getBundle();
				break;
			}
			case 6: {
				if (service.pkgUnitManager == null)
					return null;
				PushData data = service.pkgUnitManager.findPushData(dataId);
				if (data != null)
					return data.getBundle();
				return null;
			}
			}
			return super.queryBundle(dataType, dataId);
		}

		@Override
		public final Bundle handleBundleCommand(int cmd, Bundle params) throws RemoteException {
			String targetPkg = params.getString("pkg");
			switch (cmd) {
			case 0: {
				if (service.pkgUnitManager == null)
					return null;
				PushData data = service.pkgUnitManager.getFirstPushData(targetPkg);
				if (data != null && service.pkgUnitManager.getPushStatus(data, targetPkg) > 0)
					return data.getBundle();
				return null;
			}
			case 1: {
				NetworkTask task = service.pushManager.findTask("update");
				if (task instanceof MultiDownloadTask)
					return ((MultiDownloadTask) task).getBundle();
				break;
			}
			case 6: {
				if (service.pkgUnitManager == null)
					return null;
				// The id is read as an int, so a client must store it with putInt. A long stored
				// under "id" is not returned by getInt, and the lookup uses the default instead.
				long dataId = params.getInt("id");
				PushData data = null;
				if (targetPkg != null)
					data = service.pkgUnitManager.getPushData(dataId, targetPkg);
				else
					data = service.pkgUnitManager.findPushData(dataId);
				if (data != null)
					return data.getBundle();
				return null;
			}
			case 16: {
				if (service.pkgUnitManager == null)
					return null;
				int pid = params.getInt("id");
				String pkg = params.getString("pkg");
				PushData data = service.pkgUnitManager.getPushData(pid, pkg);
				int res = 0;
				if (service.pkgUnitManager != null && data != null)
					res = service.pkgUnitManager.checkUpdateGenTime(data, pkg);
				Bundle bundle = new Bundle();
				bundle.putInt("res", res);
				return bundle;
			}

			case 17: {
				if (service.pkgUnitManager == null)
					return null;
				int pid = params.getInt("id");
				String pkg = params.getString("pkg");
				PushData data = service.pkgUnitManager.getPushData(pid, pkg);
				int res = 0;
				if (service.pkgUnitManager != null && data != null)
					res = service.pkgUnitManager.getPushStatus(data, pkg);
				Bundle bundle = new Bundle();
				bundle.putInt("res", res);
				return bundle;
			}
			case 18: {
				Bundle bundle = new Bundle();
				if (service.statManager != null)
					bundle.putString("gid", service.statManager.getDeviceId());
				return bundle;
			}
			case 19: {
				if (service.deviceManager == null)
					return null;
				final String deviceName = params.getString("deviceName");
				DeviceInfo info = service.deviceManager.getDeviceByName(deviceName);
				if (info != null)
					return info.getSendBundle();
				return null;
			}
			case 20: {
				if (service.pkgUnitManager == null)
					return null;
				PushData data = service.pkgUnitManager.findActivePushData();
				if (data != null)
					return data.getBundle();
				return null;
			}
			}
			return super.handleBundleCommand(cmd, params);
		}

		@Override
		public final void forwardBundle(Bundle data) throws RemoteException {
			super.forwardBundle(data);
		}

		@Override
		public final void onClientConnected(BrisatoCmdServiceListener cb) throws RemoteException {
			super.onClientConnected(cb);
			// Each newly connected client triggers a stat and check for this host's own package.
			PushPkgUnit pkgUnit = service.pkgUnitManager.getPkgUnit(service.getPackageName());
			if (pkgUnit != null)
				reportPkgStat(pkgUnit, true);
		}
	}

	/**
	 * Dispatches client commands by code. Most commands read the target package from "pkg".
	 */
	@Override
	protected final void onMessage(CmdMessage msg) {
		super.onMessage(msg);
		final String targetPkg = msg.getString("pkg");
		switch (msg.getCmd()) {
		case 15: {
			if (targetPkg == null || pkgUnitManager == null)
				return;
			pkgUnitManager.dismissPackageData(targetPkg);
			break;
		}
		case 13: {
			if (statManager == null)
				return;
			long pid = msg.getLong("pid");
			int op = msg.getInt("op");
			statManager.saveOperation(pid, op);
			break;
		}
		case 5: {
			String key = msg.getString("key");
			String value = msg.getString("value");
			if (key != null && value != null && pkgUnitManager != null)
				try {
					if (key.equals("channel")) {
						pkgUnitManager.setChannelCode(value, targetPkg);
					} else if (key.equals("icon")) {
						applyIcon(Integer.parseInt(value));
					} else if (key.equals("class")) {
						int version = Integer.parseInt(value);
						pkgUnitManager.setVersion(version, targetPkg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			break;
		}
		case 12: {
			if (statManager == null)
				return;
			Log.v(TAG, "PREPARE CHECK UNIT: " + targetPkg);
			final String gid = msg.getString("gid");
			// An empty gid is stored as "-1". reportPkgStat treats that value as missing and falls
			// back to the device id.
			String realGid = (gid == null || gid.length() == 0) ? "-1" : gid;
			if (targetPkg != null) {
				pkgUnitManager.addPackage(targetPkg, realGid);
				// Registering a package also starts checking it immediately, subject to the
				// 10-second throttle.
				scheduleCheck(targetPkg);
			}
			if (deviceManager != null)
				deviceManager.loadKeyMap(false);
			break;
		}
		case 9: {
			PushData data = new PushData(msg.getDataBundle());
			pkgUnitManager.updatePushData(data, targetPkg);
			break;
		}
		case 11: {
			if (pkgUnitManager != null)
				pkgUnitManager.clearPackage(targetPkg);
			break;
		}
		case 10: {
			Bundle bundle = msg.data;
			if (bundle == null)
				return;
            List<Bundle> bundles = bundle.getParcelableArrayList("list");
			List<PackageConfig> cfgList = new ArrayList<PackageConfig>();
			// A bundle without a "list" entry makes this loop throw.
			for (Bundle b : bundles)
				cfgList.add(new PackageConfig(b));
			if (pkgUnitManager != null)
				pkgUnitManager.syncPackages(cfgList);
			break;
		}
		case 7: {
			final int pid = msg.getInt("dataid");
			boolean delFile = false;
			if (msg.data != null)
				delFile = msg.data.getBoolean("isIncludeFile");
			if (pkgUnitManager != null)
				pkgUnitManager.dismissPushData(pid, delFile);
			break;
		}

		case 3: {
			final long dataId = msg.getLong("dataid");
			// A data id of -255 requests the Brisato driver download.
			if (dataId == -255) {
				if (pushManager != null) {
					final String md5 = msg.getString("md5");
					// Waits 20 seconds before requesting, and skips the request if a
					// download:brisato task already exists. Without an md5, nothing is requested.
					if (md5 != null && mHandler != null)
						mHandler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								NetworkTask task = pushManager.findTask("download:brisato");
								if (task == null) {
									GlobalLog.v("req download brisato driver");
									pushManager.downloadBrisato(BrisatoControllerService.this,
											BrisatoControllerService.this.pkgUnitManager.getChannelCode(null), md5);
								}
							}
						}, 20000);
				}
				return;
			}
			final PushData data = pkgUnitManager.findPushData(dataId);
			prepareDownload(data);
			break;
		}
		case 4: {
			final long dataId = msg.getLong("dataid");
			final PushData data = pkgUnitManager.findPushData(dataId);
			stopDownload(data);
			if (statManager != null && data != null)
				statManager.saveOperation(data.getId(), 8);
			break;
		}
		}
	}

	/**
	 * Periodic pass over all units on a background thread. There is a 15-second pause between
	 * units, and saved stats are flushed at most every 2 hours (every 3 intervals in DEBUG).
	 */
	public final void checkPushLoop() {
		if (mHandler == null) {
			return;
		}
		mHandler.removeMessages(MSG_LOOP);
		if (!AppUtils.isInTimeRange(7, 23) && !BrisatoConfig.getInstance().DEBUG) {
			GlobalLog.w("Current time is not in 7AM to 10PM, don't check push message");
			Log.v(TAG, "CONTROLLER INFO FAILED DUE TO TIME LIMIT");
			mHandler.sendEmptyMessageDelayed(MSG_LOOP, BrisatoConfig.getInstance().intervalTime);
			return;
		}

		long currentTime = System.currentTimeMillis();
		// With a single registered unit, a full pass may run every 10 seconds. Otherwise the gap
		// is forceCheckTime.
		long checkInterval = pkgUnitManager.getAllUnits().size() == 1 ? 10000
				: BrisatoConfig.getInstance().forceCheckTime;
		if (currentTime - lastCheckAllTime > checkInterval) {
			final BrisatoControllerService service = BrisatoControllerService.this;
			new Thread("check-thread") {
				@Override
				public final void run() {
					for (PushPkgUnit pkgUnit : service.pkgUnitManager.getAllUnits()) {
						if (pkgUnit == null) {
							continue;
						}
						if (service.statManager == null || service.pushManager == null)
							continue;
						// A host that is not a brisato package checks only its own unit.
						if (!service.isBrisatoPackage() && !TextUtils.equals(pkgUnit.packageName, service.getPackageName()))
							continue;
						service.reportPkgStat(pkgUnit, false);
						service.checkAllPushData(pkgUnit.packageName);
						try {
							Thread.sleep(15 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					long currentTime = System.currentTimeMillis();
					long intervalTime = BrisatoConfig.getInstance().DEBUG ? BrisatoConfig.getInstance().intervalTime * 3 : 2 * 60 * 60 * 1000;
					if (service.statManager != null && currentTime - lastCleanTime > intervalTime) {
						lastCleanTime = System.currentTimeMillis();
						service.statManager.sendSavedStats();
					}
					GlobalLog.v("check all push data");
				}
			}.start();
			// The time is recorded when the thread starts, not when it finishes, so the next pass
			// is measured from the start of this one.
			lastCheckAllTime = System.currentTimeMillis();
		}
		mHandler.sendEmptyMessageDelayed(MSG_LOOP, BrisatoConfig.getInstance().intervalTime);
	}

	@Override
	public PushPkgUnit getPkgUnit(String pkgName) {
		if (pkgUnitManager == null)
			return null;
		return pkgUnitManager.getPkgUnit(pkgName);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding triggers an immediate poll instead of waiting for the next timer message.
		if (mHandler != null) {
			mHandler.removeMessages(MSG_LOOP);
			mHandler.sendEmptyMessage(MSG_LOOP);
		}
		// Only binds using the controller action get a binder. Any other action gets null.
		if ("com.brisato.controller.service".equals(intent.getAction()))
			return controllerBinder;
		else
			return null;
	}

	private ControllerBinder controllerBinder = new ControllerBinder(this);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
			applyIcon(intent.getIntExtra("iconResId", -1));
		return super.onStartCommand(intent, flags, startId);
	}

	public BrisatoControllerService() {
	}

	/**
	 * Managers are created in dependency order: pushManager needs mHandler, statManager needs
	 * pkgUnitManager, and updateManager registers this service as its callbacks. The first
	 * MSG_LOOP queued here is handled on the handler's thread only after onCreate returns, by
	 * which point every manager is set.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		appConfig = BrisatoConfig.getInstance();
		appConfig.applyConfig(this);
		retryTasks = new ArrayList();
		urlBuilder = new NetUrls();

		pushManager = CoreRequestManager.create(mHandler, this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		pushManager.addProgressListener(this);
		pushManager.addStateListener(this);
		pushManager.addFinishListener(this);
		pkgUnitManager = new PushDataInfoManager(this);
		pkgUnitManager.loadUnitList();

		updateManager = new UpdateManager(this, this, this, true);

		// The host's own unit always takes its version and channel from BrisatoConfig and its APK
		// code from the installed version.
		pkgUnitManager.setVersion(BrisatoConfig.getInstance().brisatoCode, getPackageName());
		pkgUnitManager.setChannelCode(BrisatoConfig.getInstance().channelCode, getPackageName());
		pkgUnitManager.setApkCode(AppUtils.getVersionCode(this), getPackageName());
		statManager = MsgStatistics.getInstance(this, mHandler, pkgUnitManager);
		applyIcon(pkgUnitManager.getAppIconId(null));
		if (mHandler != null) {
			mHandler.removeMessages(MSG_LOOP);
			mHandler.sendEmptyMessage(MSG_LOOP);
		}
		deviceManager = KeyMapManager.getInstance(this, mHandler);
		deviceManager.setListener(this);
		deviceManager.loadKeyMap(false);
		GlobalLog.v("BRISATO SDK SERVICE IS STARTED");
		try {
			resolveNotificationIcon();
		} catch (Exception e) {
			e.printStackTrace();
		}
		driverLoader = new DriverLoader(this);
		driverLoader.loadDrivers();
	}

	@Override
	public void onDestroy() {
		// pushManager and the other managers are set to null after release, so handlers that check
		// for null stop working on them once the service is gone.
		super.onDestroy();
		if (pushManager != null) {
			pushManager.release();
			pushManager = null;
		}
		if (updateManager != null)
			updateManager.exit();
		if (pkgUnitManager != null)
			pkgUnitManager.saveUnitList();
		if (deviceManager != null) {
			deviceManager.exit();
			deviceManager = null;
		}
		if (statManager != null) {
			statManager.exit();
			statManager = null;
		}
		// Queued retries are removed so none of them runs against released managers.
		if (retryTasks != null && mHandler != null) {
			for (Runnable task : (List<Runnable>) retryTasks) {
				if (task != null)
					mHandler.removeCallbacks(task);
			}
			retryTasks.clear();
			retryTasks = null;
		}
		// The brisato packages start the service again as soon as it is destroyed.
		if (TextUtils.equals(getPackageName(), "com.brisato") || TextUtils.equals(getPackageName(), "com.brisato.play"))
			startService(new Intent(this, BrisatoControllerService.class));
	}

	@Override
	public void startDownload(PushData data) {
		prepareDownload(data);
	}

	@Override
	public void stopDownload(PushData data) {
		pushManager.cancelRequest(data);
	}

	@Override
	public final void onPackageChanged(String pkgName) {
		if (pkgUnitManager != null)
			pkgUnitManager.dismissPackageData(pkgName);
	}
}
