/*
 * Holds the push messages of one package in memory and persists them in that package's preferences
 * (`"data_" + packageName`). `loadPushData` parses key `"msg_<type>"` into `pushCache`, and
 * `savePushData` writes it back in the same format. Files live under `PushMsg/<pkg>/` in `img`,
 * `bigimg` and `files` folders, which `initDirs` creates. `removePush` drops one entry, can delete
 * its files, cancels its notification and saves at once; `validatePushData` and `cleanupPushData`
 * remove entries through it. The cache methods synchronize on `pushCache`, and the class also
 * stores per-package settings such as server time, version id and channel code.
 */
package com.brisato.lib.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.brisato.lib.AppUtils;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.PackageChecker;
import com.brisato.lib.controller.PushDataSorter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PushPkgUnit {

	String bigImgDir;
	String filesDir;
	String imgDir;
	PrefHelper prefs;
	/**
	 * Keyed by each code in `PushData.typeCodes`, each value being that type's list of entries. It
	 * also serves as the lock for cache access.
	 */
	SparseArray<List<PushData>> pushCache;
	private String storageRoot;
	String packageName;
	private String baseDir;
	Context mContext;

	/**
	 * Uses external storage when it is mounted, otherwise the parent of the cache dir (the app's
	 * data dir), then appends `PushMsg/<pkg>/files/`. Example: package `a.b` with storage mounted
	 * gives `<external>/PushMsg/a.b/files/`. The package comes from the context, not from any
	 * unit.
	 */
	private static String getPkgDataDir(Context context) {
		if (context == null) {
			return null;
		}

		String path = null;

		if (context != null) {
			String pkg = context.getPackageName();
			String storageDir = "";

			if (TextUtils.equals(Environment.getExternalStorageState(),
					Environment.MEDIA_MOUNTED)) {
				storageDir = Environment.getExternalStorageDirectory() + "/";
			} else {
				storageDir = context.getCacheDir().getParent() + "/";
			}

			path = storageDir + "PushMsg/" + pkg + "/";
		}

		if (path == null) {
			return null;
		}

		return path + "files/";
	}

	/**
	 * `mkdirs` creates missing parents. Permissions are then set on both the folder and its
	 * parent.
	 */
	private static void ensureDir(String path) {

		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		DownloadFileTask.setPermissions(dirFile.getParentFile());
		DownloadFileTask.setPermissions(dirFile);
	}

	/**
	 * Example: id 42 gives `.../files/42.apk`, which is the file `hasApk` checks when the unit's
	 * `packageName` is the context's package.
	 */
	public static String getApkPath(Context context, PushData data) {
		String dir = getPkgDataDir(context);
		if (dir == null) {
			return null;
		}

		dir += data.id + ".apk";
		return dir;
	}

	/**
	 * A null `md5File`, or one shorter than 5 characters, skips the checksum and counts as valid.
	 * `loadPushData` turns short or `"null"` values into `""`, so such entries pass here.
	 */
	public static boolean isApkValid(PushData data, File file) {
		if (data.md5File != null) {

			if (data.md5File.length() < 5) {
				return true;
			}

			if (!TextUtils.equals(data.md5File, Md5Util.fileMd5(file))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Sets default paths under `<external>/PushMsg/`, then `initDirs` moves them under the package
	 * folder. `prefs` and `mContext` must be set before `loadPushData`, because parsing reads
	 * `prefs` and validation uses `mContext`.
	 */
	public PushPkgUnit(Context context, String packageName) {

		this.storageRoot = Environment.getExternalStorageDirectory() + "/";
		this.baseDir = this.storageRoot + "PushMsg/";
		this.imgDir = this.baseDir + "img/";
		this.bigImgDir = this.baseDir + "bigimg/";
		this.filesDir = this.baseDir + "files/";
		this.pushCache = new SparseArray();

		this.packageName = packageName;
		this.mContext = context;
		this.prefs = new PrefHelper(this.mContext, "data_" + this.packageName);
		initDirs(context);
		loadPushData();
	}

	public PushPkgUnit(Context context, Bundle bundle) {

		this.storageRoot = Environment.getExternalStorageDirectory() + "/";
		this.baseDir = this.storageRoot + "PushMsg/";
		this.imgDir = this.baseDir + "img/";
		this.bigImgDir = this.baseDir + "bigimg/";
		this.filesDir = this.baseDir + "files/";
		this.pushCache = new SparseArray();

		// With a null bundle only the default paths are set, and `prefs` and `mContext` stay null,
		// so the preference and cache methods must not be used on such an instance.
		if (bundle == null) {
			return;
		}

		this.packageName = bundle.getString("pkg");
		this.mContext = context;
		this.prefs = new PrefHelper(this.mContext, "data_" + this.packageName);
		initDirs(context);
		loadPushData();
	}

	public final void initDirs(Context context) {
		String storageDir = "";

		if (context != null) {
			if (TextUtils.equals(Environment.getExternalStorageState(),
					Environment.MEDIA_MOUNTED)) {
				storageDir = Environment.getExternalStorageDirectory() + "/";
			} else {
				storageDir = context.getCacheDir().getParent() + "/";
			}

			this.storageRoot = storageDir;

			// For a null package name, or one of 3 characters or fewer, only `storageRoot` changes
			// and the constructor's default paths stay. `mkdir` needs the parent, which is why
			// `PushMsg/` is created before `PushMsg/<pkg>/`.
			if (packageName != null && packageName.length() > 3) {

				File dirFile = new File(this.storageRoot + "PushMsg/");
				if (!dirFile.exists()) {
					dirFile.mkdir();
				}

				DownloadFileTask.setPermissions(dirFile.getParentFile());
				DownloadFileTask.setPermissions(dirFile);

				this.baseDir = this.storageRoot + "PushMsg/" + packageName
						+ "/";
				dirFile = new File(this.baseDir);

				if (!dirFile.exists()) {
					dirFile.mkdir();
				}

				DownloadFileTask.setPermissions(dirFile.getParentFile());
				DownloadFileTask.setPermissions(dirFile);

				this.imgDir = this.baseDir + "img/";
				this.filesDir = this.baseDir + "files/";
				this.bigImgDir = this.baseDir + "bigimg/";
				ensureDir(imgDir);
				ensureDir(filesDir);
				ensureDir(bigImgDir);
			}
		}
	}

	public final long getServerTime() {
		return prefs.getLong("server_time");
	}

	public final void setServerTime(long serverTime) {
		prefs.putLong("server_time", serverTime);
	}

	public final void setVersionId(int versionId) {
		prefs.putInt("versionid", versionId);
	}

	public final int getVersionId() {
		int currentVersion = prefs.getInt("versionid");
		// A negative stored value reads as 1; `getApkCode` follows the same rule.
		return currentVersion < 0 ? 1 : currentVersion;
	}

	public final String getChannelCode() {
		String code = prefs.getString("channelcode");
		// Falls back to channel `"N0000"` when none is stored.
		return code == null ? "N0000" : code;
	}

	public final void setChannelCode(String channelCode) {
		prefs.putString("channelcode", channelCode);
	}

	public final int getApkCode() {
		int currentCode = prefs.getInt("apkcode");
		return currentCode < 0 ? 1 : currentCode;
	}

	public final void setApkCode(int apkCode) {
		prefs.putInt("apkcode", apkCode);
	}

	/**
	 * True once more than 86400000 ms have passed since the `"last_first_day"` timestamp. For
	 * example, a timestamp 25 hours old is due.
	 */
	public final boolean isFirstDayDue() {
		long tm = System.currentTimeMillis() - prefs.getLong("last_first_day");
		return tm > 86400000L; // 24 hour: 86400000
	}


	/**
	 * Rebuilds the whole cache. For each type code, `"msg_<type>"` is split at `|` into items and
	 * each item at `#` into fields, so after loading every type code has a list, possibly empty.
	 */
	public final void loadPushData() {

		synchronized (this.pushCache) {

			this.pushCache.clear();
			int[] types = PushData.typeCodes;
			int typesCount = types.length;

			for (int i = 0; i < typesCount; i++) { // load every type push data

				int type = types[i]; // type code
				String content = prefs.getString("msg_" + type);

				if (content != null) {

					String[] splitPush = content.split("\\|"); // data item in
																// every type
					List typesList = new ArrayList();

					for (String pushData : splitPush) {
						PushData data = new PushData();
						String[] splitData = pushData.split("#"); // data
																	// content
																	// in every
																	// data item
						if (splitData.length >= 13) { // complete data item

							try {
								data.id = Integer.parseInt(splitData[0]); // id
								data.type = Integer.parseInt(splitData[1]); // type
								data.imgId = Integer.parseInt(splitData[2]);
								data.title = splitData[3];
								data.content = splitData[4];
								data.url = splitData[5];
								data.packageName = splitData[6];
								data.version = Integer.parseInt(splitData[7]);
								data.bigImgId = Integer.parseInt(splitData[8]);
								data.fullContent = splitData[9];
								data.md5Img = splitData[10];
								data.md5ImgBig = splitData[11];
								data.md5File = splitData[12];
								data.expireTime = Long.parseLong(splitData[13]);
								data.hasDisplay = splitData.length > 14 && Boolean.parseBoolean(splitData[14]);
								data.belongPkg = packageName;

								// `"null"` is what `savePushData` writes for an empty checksum, so
								// a save/load round trip restores `""`.
								if (data.md5File == null
										|| data.md5File.length() < 3
										|| data.md5File.equals("null")) {
									data.md5File = "";
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

							// `validatePushData` may call `removePush`, which locks `pushCache`
							// again; the lock is reentrant, so this does not deadlock. An entry
							// rejected here is left out of the rebuilt list.
							if (data.id >= 0 && data.type >= 0
									&& validatePushData(data) >= 0) {
								typesList.add(data);
							}
						}
					}

					this.pushCache.append(type, typesList);
				} else { // no data cached
					this.pushCache.append(type, new ArrayList());
				}
			}
		}
	}

	/**
	 * Concatenates the lists in `typeCodes` order into a new list that holds the same `PushData`
	 * objects as the cache.
	 */
	public final List getAllPushData() {
		List allData = new ArrayList();

		synchronized (this.pushCache) {
			int[] types = PushData.typeCodes;
			int typesCount = types.length;

			for (int i = 0; i < typesCount; i++) {
				List list = this.pushCache.get(types[i]);
				if (list != null) {
					allData.addAll(list);
				}
			}
		}

		return allData;
	}

	/**
	 * Writes 15 `#`-separated fields per entry, in the order `loadPushData` reads them, and ends
	 * each entry with `|`. Example: id 3 of type 1 starts `3#1#...` and ends `#false|`. An empty
	 * list stores `""`, which loads back as an empty list because its single piece has fewer than
	 * 13 fields.
	 */
	public final void savePushData() {

		synchronized (this.pushCache) {
			int[] types = PushData.typeCodes;
			int typesCount = types.length;

			for (int i = 0; i < typesCount; i++) {
				int type = types[i];
				List list = this.pushCache.get(type); // current type
																// push data
																// list
				String save = "";

				if (list != null) {

					for (PushData data : (List<PushData>) list) {
						if (data.fullContent != null) {
							data.fullContent.replace("#", "");
							data.fullContent.replace("\\|", "");
						}

						save += data.id + "#" + data.type + "#" + data.imgId
								+ "#" + data.title + "#" + data.content + "#"
								+ data.url + "#" + data.packageName + "#"
								+ data.version + "#" + data.bigImgId + "#"
								+ data.fullContent + "#" + data.md5Img + "#"
								+ data.md5ImgBig + "#"
								+ (data.md5File == null
										|| data.md5File.length() == 0 ? "null"
										: data.md5File) + "#" + data.expireTime
								+ "#" + data.hasDisplay + "|";
					}
				}

				if (type == 1) {
					GlobalLog.d("MSG SAVE TYPE SIZE: " + list.size());
				}

				GlobalLog.e("save content type: " + type + " pkg: "
						+ this.packageName + " [" + save + "]");
				prefs.putString("msg_" + type, save);
			} // for

		} // synchronized
	}
	
	/**
	 * Sorts the type 6 list with `PushDataSorter` and walks it from the last element down, so that
	 * removals never shift the indices still to be visited. An installed package's entry is always
	 * removed. An uninstalled last entry is kept and sets `hasLatestApk` if its APK file is valid,
	 * and the other uninstalled entries are removed only when `hasLatestApk` is set. If the last
	 * entry is removed, the next one becomes the last and gets the same check; for example, in
	 * `[A,B,C]` with C installed, B is checked as the newest.
	 */
	public final void cleanupPushData() {

		List list = this.pushCache.get(6);

		if (list != null && list.size() > 0) {
			PushDataSorter.sortPushData(list);
			// set once the newest entry has a valid downloaded apk
			boolean hasLatestApk = false;

			for (int i = list.size() - 1; i >= 0; i--) {
				PushData data = (PushData) list.get(i);
				boolean isInstalled = PackageChecker.isInstalled(this.mContext,
						data.packageName);

				if (!(isInstalled)) {

					if (i == list.size() - 1) {
						if (hasApk(data)) {
							hasLatestApk = true;
						}
						continue;
					}

					if (!hasLatestApk) {
						continue;
					}
				}

				this.removePush(data.id, true);
			}
		}
	}

	/**
	 * Only types 4 and 5 are checked; every other type returns 0. An unexpired entry returns 1
	 * when its package is not installed or when its version is newer than the installed one.
	 * Otherwise the entry is removed with its files and -1 is returned. An `expireTime` of 0 or
	 * less never expires. Example: version 12 against installed 10 returns 1, while against
	 * installed 12 the entry is removed.
	 */
	final int validatePushData(PushData data) {

		if (data.type == 5 || data.type == 4) {

			GlobalLog.v("DATA PKG: " + data.packageName + " CONTEXT PKG: "
					+ this.mContext.getPackageName() + " DATA VERSION: "
					+ data.version + " CURRENT VERSION: "
					+ AppUtils.getCurrentVersion(this.mContext));

			boolean isDataExpired;

			if (data.expireTime > 0 && System.currentTimeMillis() > data.expireTime) {
				isDataExpired = true;
			} else {
				isDataExpired = false;
			}

			if (!isDataExpired) {
				int pkgVersion = AppUtils.getInstalledVersion(this.mContext,
						data.packageName);

				if (pkgVersion < 0) {
					return 1; // package not installed
				}

				if (data.version > pkgVersion) {
					return 1; // pushed version is newer than the installed one
				}
			}

			this.removePush(data.id, true);
			return -1;
		}

		return 0;
	}

	/**
	 * Negative ids are ignored. `findPushData` returns a separate object, so matching against the
	 * cached list is done by id.
	 */
	public final void removePush(long id, boolean isDeleteFile) {

		if (id < 0) {
			return;
		}

		synchronized (this.pushCache) {
			PushData data = findPushData(id);
			if (data == null) {
				return;
			}

			List list = this.pushCache.get(data.type);

			if (list == null || list.size() == 0) {
				return;
			}

			List tmpList = new ArrayList();
			tmpList.addAll(list);

			int removeTimes = 0;

			for (int i = 0; i < tmpList.size(); i++) {
				if (tmpList.get(i) != null
						&& ((PushData) tmpList.get(i)).id == id) {
					list.remove(i);
					removeTimes++;
				}
			}

			if (removeTimes == 0) {
				Log.e("PushPkgUnit", "NO REMOVE DATA? " + data.id);
			} else {
				GlobalLog.v("REMOVE PUSH DATA: " + id
						+ " isDeleteFile: " + isDeleteFile + " FROM: "
						+ this.packageName + " COUNT: " + removeTimes);
			}

			if (isDeleteFile && data != null) {
				File file;
				boolean hasExists;

				// The APK is deleted only when `hasApk` accepts it; `hasApk` itself already
				// deletes a file whose checksum does not match.
				if (hasApk(data)) {
					file = new File(this.filesDir + data.id + ".apk");
					file.delete();
				}

				if (hasImage(data)) {
					file = new File(this.imgDir + data.id + ".png");
					file.delete();
				}

				// The `bigimg/<id>.png` file is deleted when `imgId` is 0 or less, or when
				// `bigimg/<imgId>.png` exists.
				if (data.imgId > 0) {
					file = new File(this.bigImgDir + data.imgId
							+ ".png");
					hasExists = file.exists();
				} else {
					hasExists = true;
				}

				if (hasExists) {
					file = new File(this.bigImgDir + data.id + ".png");
					file.delete();
				}
			}

			if (this.mContext != null) {
				NotificationManager manager = (NotificationManager) this.mContext
						.getSystemService("notification");
				if (manager != null) {
					GlobalLog.i("CANCEL NOTIFICATION: " + data.id);
					// The notification id is the data id plus 1024; for example, id 5 cancels
					// notification 1029.
					manager.cancel((int) (data.id + 1024));
				}
			}
		}

		// Runs outside the lock (`savePushData` takes its own), and only when the entry was found.
		this.savePushData();
	}

	public final boolean hasImage(PushData data) {
		// An `imgId` of 0 or less means no image is needed, so it counts as present.
		if (data.imgId <= 0) {
			return true;
		}

		File file = new File(this.imgDir + data.imgId + ".png");

		if (file.exists()) {
			return true;
		}

		return false;
	}

	/**
	 * Has side effects: it sets `data.filepath` when the file is valid, and deletes the file and
	 * clears `filepath` when the checksum fails.
	 */
	public final boolean hasApk(PushData data) {
		File file = new File(this.filesDir + data.id + ".apk");

		if (file.exists()) {

			if (isApkValid(data, file)) {
				data.filepath = file.getAbsolutePath();
				return true;
			} else {
				file.delete();
				data.filepath = null;
			}
		}

		return false;
	}

	public final PushData findPushData(long id) {
		synchronized (this.pushCache) {
			int[] types = PushData.typeCodes;
			int typesCount = types.length;

			for (int i = 0; i < typesCount; i++) {
				List list = this.pushCache.get(types[i]);

				if (list != null && list.size() != 0) {

					for (Object obj : list) {
						PushData data = (PushData) obj;
						if (data.id == id) {
							// Returns a new `PushData` built from the cached entry rather than the
							// cached object itself.
							return new PushData(data);
						}
					}
				}
			}
			return null;
		}
	}


	public final String getGid() {
		// Returns `"-1"` when no gid is stored.
		return prefs.getStringOr("gid", "-1") + "";
	}

	public final void setGid(String gid) {
		prefs.putString("gid", gid);
	}

} // CLASS
