/*
 * Builds the SDK's server requests and file downloads and hands them to the inherited TaskManager.
 * Each request method fills a NetworkTask with string parameters, an attach object and a token,
 * then calls addTask. The numeric task id later picks the endpoint through the shared NetUrls. The
 * token lets the base class drop a request while one with the same token is still active.
 * Downloads go through submitDownload and run beside the request queue, not in it.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.AppUtils;
import com.brisato.lib.controller.DownloadPaths;
import com.brisato.lib.controller.GlobalLog;

import java.util.ArrayList;
import java.util.List;

public final class CoreRequestManager extends TaskManager {
    /**
     * Static, so every manager passes the same provider to TaskManager and also uses it here to
     * build download URLs.
     */
    private static NetUrls urlProvider = new NetUrls();
    private Context mContext;

    /**
     * 构造NetworkCore
     * 
     * @param handle Handler
     * @param ctx Context
     */
    public CoreRequestManager(Handler handle, Context ctx) {
        // Only the application context is passed on and kept, so the Context the caller passes in
        // is not held.
        super(ctx.getApplicationContext(), handle, urlProvider);
        mContext = ctx.getApplicationContext();
    }

    /**
     * Queues request 6 with the body and the unit's version, class version and channel. The unit
     * goes in attach so the result can be matched to its package. The fixed token "sendmsg" means
     * a second call is dropped while the first is still active, whatever its id or body.
     */
    public final void sendMessage(long id, String body, PushPkgUnit obj, String uuid) {
        if (mContext == null) {
            return;
        }
        NetworkTask task = new NetworkTask(6);
        task.putParam("gid", id + "");
        task.putParam("jsonStr", body);
        task.putParam("version", obj.getApkCode() + "");
        task.putParam("classversion", obj.getVersionId() + "");
        task.putParam("channel", obj.getChannelCode());
        task.putParam("uuid", uuid);
        task.attach = obj;
        task.token = "sendmsg";
        super.addTask(task, false);
    }

    public final void requestMessage(String uuid, long msgTimeStamp, String packagename, int classVersion, String channelCode, String pkgName, int versionCode, int brisatoCode) {
        if (mContext == null) {
            return;
        }
        // The token includes the package name. Requests for different packages can wait in the
        // queue together, for example "getmsg:com.a" and "getmsg:com.b", while a repeat for the
        // same package is dropped.
        NetworkTask task = new NetworkTask(1);
        task.putParam("uid", uuid);
        task.putParam("packagename", pkgName);
        task.putParam("version", versionCode + "");
        task.putParam("msgtimestamp", msgTimeStamp + "");

        // The language code is 1 when the device locale's language starts with "zh" and 3 for any
        // other, so "en" gives 3.
        int lang = 1;
        Context context = mContext;
        if (context != null) {
            String language = context.getResources().getConfiguration().locale.getLanguage();
            if (language != null && language.startsWith("zh")) {
                lang = 1;
            } else {
                lang = 3;
            }
        }
        task.putParam("lang", lang + "");
        task.putParam("tag", null);
        task.putParam("classversion", classVersion + "");
        task.putParam("channel", channelCode == null ? "" : channelCode);
        task.putParam("brisato", brisatoCode + "");
        task.attach = pkgName;
        task.token = "getmsg:" + pkgName;
        super.addTask(task, false);
    }

    /**
     * Queues request 5 with the caller's uuid and the unit's package, version and channel. The
     * unit is kept in attach for the reply.
     */
    public final void requestId(String uuid, PushPkgUnit obj) {
        if (mContext == null) {
            return;
        }
        NetworkTask task = new NetworkTask(5);
        task.putParam("uuid", uuid);
        task.putParam("packagename", obj.packageName);
        task.putParam("version", obj.getApkCode() + "");
        task.putParam("classversion", obj.getVersionId() + "");
        task.putParam("channel", obj.getChannelCode());
        task.attach = obj;
        task.token = "genid";

        super.addTask(task, false);
    }

    public final void checkMessage(String uid, boolean dayfirstcheck, String packagename, String tag, int classversion, String channelCode, int versionCode, boolean start,
            int brisatoCode) {
        if (mContext == null) {
            return;
        }
        NetworkTask checkTask = new NetworkTask(0);
        checkTask.putParam("uid", uid);
        checkTask.putParam("packagename", packagename);
        checkTask.putParam("version", versionCode + "");
        checkTask.putParam("tag", null);
        checkTask.putParam("classversion", classversion + "");
        checkTask.putParam("channel", channelCode == null ? "" : channelCode);
        checkTask.putParam("start", start ? "1" : "0");
        checkTask.putParam("brisato", brisatoCode + "");
        checkTask.attach = packagename;
        // dayfirstreq is sent only on a day-first check. Otherwise the parameter is absent rather
        // than "0".
        if (dayfirstcheck) {
            checkTask.putParam("dayfirstreq", "1");
        }
        // The start flag is part of the token, so a start check and an ordinary check for one
        // package are distinct: "checkmsg:1com.a" versus "checkmsg:0com.a".
        checkTask.token = "checkmsg:" + (start ? "1" : "0") + packagename;
        // Start checks are throttled per package through a preference file named after it. If the
        // stored time is less than 180000 ms old, the call returns without queuing: 120000 ms
        // later it is skipped, 200000 ms later it goes ahead. The new time is saved before
        // addTask, so it is recorded even if addTask then drops the task as a repeat.
        if (start) {
            PrefHelper helper = new PrefHelper(mContext, "brisato_sdk_for_" + packagename);
            long lastTime = helper.getLong("last_start_time");
            long time = System.currentTimeMillis();
            if (time - lastTime < 3 * 60 * 1000) {
                return;
            }
            helper.putLong("last_start_time", System.currentTimeMillis());
        }
        super.addTask(checkTask, false);
    }

    /**
     * True only if a task with this token is still in the queue or download list and reports
     * itself running. A task already removed from both lists gives false.
     */
    public final boolean isTaskRunning(String token) {
        NetworkTask task = super.findTask(token);
        return task != null && task.isRunning();
    }

    /** Whether network tasks can run now: a network is connected. */
    public static boolean canRunTasks(Context ctx) {
        return isNetworkConnected(ctx);
    }

    /** Push APKs are fetched without asking only on WiFi, ethernet or LTE. */
    public static boolean isDownloadAllowed(Context ctx) {
        return isWifiConnected(ctx);
    }

    /**
     * Queues request 8 at the head of the queue, with the configured channel and the caller's
     * package and version code.
     */
    public final void sendInstallCheck(Context ctx) {
        if (mContext == null) {
            return;
        }
        NetworkTask task = new NetworkTask(8);
        task.putParam("channel", BrisatoConfig.getInstance().channelCode);
        task.putParam("packagename", ctx.getPackageName());
        task.putParam("version", AppUtils.getVersionCode(ctx) + "");
        task.token = "check:install";
        super.addTask(task, true);
    }

    /**
     * Searches a snapshot of both lists for the first task whose attach equals data and cancels
     * only that task. Tasks without an attach are skipped, and no match does nothing.
     */
    public final void cancelRequest(PushData data) {
        List tempList = new ArrayList();
        tempList.addAll(taskQueue);
        tempList.addAll(downloadList);

        NetworkTask requestTask = null;
        for (final Object tempObj : tempList) {
            NetworkTask tempTask = (NetworkTask) tempObj;
            if (tempTask.attach == null) {
                continue;
            }
            if (tempTask.attach.equals(data)) {
                requestTask = tempTask;
                break;
            }
        }
        if (requestTask != null) {
            super.cancelTask(requestTask);
        }
    }

    public final void downloadBrisato(Context ctx, String channelCode, String md5) {
        if (mContext == null) {
            return;
        }
        // isWifiConnected also accepts ethernet and LTE. On any other connection the download is
        // only logged and skipped.
        if (!isWifiConnected(mContext)) {
            GlobalLog.w("cancel download brisato due to non-wifi network");
            return;
        }
        // Query values are appended as given, without URL encoding.
        String url = urlProvider.getUrl(9) + "?packagename=" + ctx.getPackageName() + "&channel=" + channelCode;
        DownloadFileTask task = new DownloadFileTask(9, url, DownloadPaths.getBrisatoApkDir(ctx), "Brisato.apk", 0, md5);
        task.token = "download:brisato";
        super.submitDownload(task);
    }

    public final void downloadTouchFile(Context ctx, long appVersion, String pkgName) {
        // The base address comes from the static NetUrls.getCommandUrl rather than the shared
        // instance. appVersion is sent as timeStamp, and the file is saved as the package name
        // plus ".xml".
        String commandUrl = NetUrls.getCommandUrl(7);
        Log.e("NetworkCore", commandUrl);
        String url = commandUrl + "?packageName=" + pkgName + "&timeStamp=" + appVersion;
        String filepath = DownloadPaths.getTouchFileDir(ctx);
        String filename = pkgName + ".xml";
        DownloadFileTask task = new DownloadFileTask(7, url, filepath, filename, 0);
        task.token = "downloadtouch";
        super.submitDownload(task);
    }

    /**
     * Returns false if there is no context, the download pool is shut down, or an equal download
     * or an active one with the same token is listed.
     */
    public final boolean downloadKeymap() {
        if (mContext == null) {
            return false;
        }
        String url = urlProvider.getUrl(10) + "?packagename=" + mContext.getPackageName() + "&channel=" + BrisatoConfig.getInstance().channelCode;
        DownloadFileTask task = new DownloadFileTask(10, url, DownloadPaths.getKeymapDir(mContext), DownloadPaths.KEYMAP_FILE_NAME, 0, null);
        task.token = "download:controllerkeymap";
        return super.submitDownload(task);
    }

    /**
     * Runs only while some network is connected. The request goes to the head of the queue.
     */
    public final void checkKeymap() {
        if (!isNetworkConnected(mContext)) {
            return;
        }
        NetworkTask task = new NetworkTask(11);
        task.putParam("channel", BrisatoConfig.getInstance().channelCode);
        task.putParam("packagename", mContext.getPackageName());
        task.putParam("version", AppUtils.getVersionCode(mContext) + "");
        task.token = "check:keymap";
        super.addTask(task, true);
    }

    public static CoreRequestManager create(Handler handler, Context ctx) {
        return new CoreRequestManager(handler, ctx);
    }
}
