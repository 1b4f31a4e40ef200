/*
 * Drives the update flow for push messages: a confirm dialog offers the update, a progress dialog
 * tracks the download that the PushEventListener runs, a retry dialog appears on back, and the
 * finished APK goes to the system installer through an ACTION_VIEW intent. pendingInfo and
 * dismissable carry the current item and whether it may be abandoned across these dialogs and
 * their buttons. onDownloadUpdate advances the progress dialog and starts installation when the
 * download ends. Receivers forward package changes to the UpdateController and, with overlay
 * windows, start the flow from notification broadcasts; exit unregisters them.
 */
package com.brisato.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.brisato.lib.AppUtils;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.LocalStrings;

import java.io.File;

final class UpdateManager {
    Context mContext = null;
    PushEventListener downloader = null;
    UpdateController controller = null;
    ProgressDialog progressDialog = null;

    /**
     * The push item being confirmed, downloaded or reinstalled; button handlers read it when
     * clicked rather than when built, so they act on whichever item is pending at that moment.
     */
    PushData pendingInfo = null;
    /**
     * When false, cancelling from the retry dialog finishes the activity and kills the process
     * instead of only closing the progress dialog.
     */
    boolean dismissable = true;
    /**
     * When true, every dialog gets the system-alert window type so it can appear over other apps
     * without an activity, and the notification receiver is registered.
     */
    boolean overlayWindow = false;

    Dialog confirmDialog = null;
    Dialog retryDialog = null;

    public UpdateManager(Context context, PushEventListener downLoader,
                         UpdateController controller, boolean needOverlay) {
        this.mContext = context;
        this.downloader = downLoader;
        this.controller = controller;
        this.overlayWindow = needOverlay;

        // The receiver fields are already null here because field initializers run before the
        // constructor body, so these checks pass on every new instance.
        if (overlayWindow && this.startMsgReceiver == null) {
            startMsgReceiver = new StartMsgReceiver();
            this.mContext.registerReceiver(this.startMsgReceiver,
                    new IntentFilter("com.brisato.push.notification"));
        }

        // register package-related receptor
        if (this.packageInstallReceiver == null) {
            packageInstallReceiver = new PackageInstallReceiver();
            IntentFilter intentFilter = new IntentFilter(
                    "android.intent.action.PACKAGE_ADDED");
            // The "package" data scheme is needed because package added and removed broadcasts
            // carry a package: URI, which a filter without a scheme would not match.
            intentFilter.addDataScheme("package");
            intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
            this.mContext.registerReceiver(packageInstallReceiver, intentFilter);
        }
    }

    public final void showProgressDialog(final PushData info, final boolean canDismiss) {
        // IF ALREADY SHOWING, DISMISS
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            this.pendingInfo = null;
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        if (retryDialog != null && retryDialog.isShowing()) {
            retryDialog.dismiss();
        }

        progressDialog = new ProgressDialog(this.mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(LocalStrings.getString(this.mContext, 2));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        // Although cancelable, the key listener below consumes every key, so back never cancels
        // this dialog; it opens the retry dialog instead.
        progressDialog.setCancelable(true);

        final UpdateManager outer = this;
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only a back key press going down opens the retry dialog; its release and all
                // other keys are swallowed by returning true.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (outer.confirmDialog != null && outer.confirmDialog.isShowing())
                        outer.confirmDialog.dismiss();
                    if (outer.retryDialog != null && outer.retryDialog.isShowing())
                        outer.retryDialog.dismiss();

                    // show retry pop up dialog
                    AlertDialog.Builder retryDialogBuilder = new AlertDialog.Builder(outer.mContext);
                    retryDialogBuilder.setMessage(LocalStrings.getString(outer.mContext, 0));
                    retryDialogBuilder.setTitle(LocalStrings.getString(outer.mContext, 11));
                    retryDialogBuilder.setCancelable(false);
                    DialogInterface.OnClickListener posiListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The progress dialog is still showing behind this one, so the call
                            // dismisses it and clears pendingInfo, then restores the same item
                            // from the argument, which was read before the clear, and starts its
                            // download again.
                            outer.showProgressDialog(outer.pendingInfo, outer.dismissable);
                        }
                    };
                    DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The download is stopped and the item dropped before deciding whether
                            // the user may leave without updating.
                            outer.downloader.stopDownload(outer.pendingInfo);
                            outer.pendingInfo = null;
                            if (outer.dismissable) {
                                outer.progressDialog.dismiss();
                                return;
                            }
                            if (outer.mContext != null && outer.mContext instanceof Activity)
                                ((Activity) outer.mContext).finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    };
                    retryDialogBuilder.setPositiveButton(android.R.string.yes, posiListener);
                    retryDialogBuilder.setNegativeButton(android.R.string.cancel, negListener);
                    Dialog retryDialog = retryDialogBuilder.create();
                    outer.retryDialog = retryDialog;
                    if (outer.overlayWindow) {
                        retryDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                    retryDialog.show();
                }
                return true;
            }
        });

        if (this.overlayWindow) {
            progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        // An existing pendingInfo wins over the argument, so a call made while an item is pending
        // keeps that item and its dismissable flag.
        if (this.pendingInfo == null) {
            this.pendingInfo = info;
            this.dismissable = canDismiss;
        }

        progressDialog.show();
        // Every showing of the dialog asks the downloader to start the pending item again.
        if (this.downloader != null) this.downloader.startDownload(this.pendingInfo);
    }

    final void showConfirmDialog(final PushData info, boolean canDismiss) {
        // if show, dismiss
        if (confirmDialog != null && confirmDialog.isShowing())
            confirmDialog.dismiss();
        if (retryDialog != null && retryDialog.isShowing())
            retryDialog.dismiss();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String content = info.fullContent;
        String tmp = null;
        // Short or missing fullContent falls back to content; otherwise newlines are stripped and
        // ';' and ':' become line breaks, so "Fixes:a;b" shows as three lines "Fixes", "a" and
        // "b".
        if (content == null || content.length() <= 5) tmp = info.content;
        else {
            tmp = content.replace("\n", "");  // remove all newline
            tmp = tmp.replace(";", "\n");  // change ; to newline
            tmp = tmp.replace(":", "\n");  // change : to newline
            int i = AppUtils.getLanguage(mContext, true);
            // Spaces are removed for every language code except 3, so "new ui" shows as "newui"
            // under the other codes.
            if (i != 3) {
                tmp = tmp.replace(" ", "");
            }
        }
        builder.setMessage(tmp);
        builder.setTitle(info.title);
        builder.setCancelable(false);

        // The item becomes pending here, replacing any earlier one, and starts non-dismissable, so
        // both buttons act on it under that setting.
        this.pendingInfo = info;
        this.dismissable = false;
        final UpdateManager outer = this;
        DialogInterface.OnClickListener posiListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (outer.pendingInfo == null || outer.controller == null) return;
                PushPkgUnit unit = outer.controller.getPkgUnit(outer.pendingInfo.belongPkg);
                if (unit == null) {
                    Log.e("MSG", "pkg unit is null");
                    return;
                }
                // An APK already on disk is installed directly; otherwise the download starts
                // under the progress dialog.
                if (unit.hasApk(outer.pendingInfo)) {
                    outer.installApk(outer.pendingInfo);
                } else {
                    outer.showProgressDialog(outer.pendingInfo, outer.dismissable);
                }
            }
        };
        DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                outer.downloader.stopDownload(outer.pendingInfo);
                // Only a type 5 item that is still non-dismissable ends the app; any other item
                // just clears the pending state.
                if (outer.pendingInfo != null &&
                        outer.pendingInfo.type == 5
                        && !outer.dismissable) {
                    // close main activity
                    if (outer.mContext != null && outer.mContext instanceof Activity)
                        ((Activity) outer.mContext).finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                outer.pendingInfo = null;
                outer.dismissable = true;
            }
        };
        builder.setPositiveButton(LocalStrings.getString(outer.mContext, 8),
                posiListener);
        builder.setNegativeButton(android.R.string.cancel, negListener);
        confirmDialog = builder.create();
        if (outer.overlayWindow) {
            confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        confirmDialog.show();
    }

    public final boolean onDownloadUpdate(DownloadFileTask task) {
        // Returns false when the update is not for this dialog: none showing, no pending item, a
        // token that differs from the item's key, or a task id other than 3. True means the update
        // was consumed, even for states that change nothing.
        if (progressDialog == null || !progressDialog.isShowing()) return false;
        if (pendingInfo == null) return false;
        if (!TextUtils.equals(pendingInfo.getKey(), task.token)) return false;
        if (task.taskId != 3) return false;
        // States 101 and 102 set the message by whether the item is type 4 or 5, and 102 also
        // moves the bar to task.percent.
        if (task.state == 101) {
            if (pendingInfo.type == 5 ||
                    pendingInfo.type == 4) {
                progressDialog.setMessage(LocalStrings.getString(mContext, 4));
            } else {
                progressDialog.setMessage(LocalStrings.getString(mContext, 3));
            }
        } else if (task.state == 102) {
            if (pendingInfo.type == 5 ||
                    pendingInfo.type == 4) {
                progressDialog.setMessage(LocalStrings.getString(mContext, 4));
            } else {
                progressDialog.setMessage(LocalStrings.getString(mContext, 3));
            }
            progressDialog.setProgress(task.percent);
        } else if (task.state == 103) {
            // set file path
            progressDialog.dismiss();
            // The item is cleared before installApk so that, if the file proves invalid, its call
            // to showProgressDialog can make this item pending again.
            pendingInfo.filepath = task.filePath;
            PushData done = pendingInfo;
            pendingInfo = null;
            installApk(done);
        } else if (task.state == -2
                || task.state == -3) {
            progressDialog.dismiss();
            pendingInfo = null;
            Toast.makeText(mContext,
                    LocalStrings.getString(mContext, 1),
                    Toast.LENGTH_LONG).show();
        }
        return true;
    }

    public final void exit() {
        if (this.startMsgReceiver != null) {
            mContext.unregisterReceiver(startMsgReceiver);
            this.startMsgReceiver = null;
        }
        if (this.packageInstallReceiver != null) {
            mContext.unregisterReceiver(packageInstallReceiver);
            this.packageInstallReceiver = null;
        }

        // A dialog that exists but is not showing keeps its reference; only showing ones are
        // dismissed and cleared.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        if (retryDialog != null && retryDialog.isShowing()) {
            retryDialog.dismiss();
            retryDialog = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // PACKAGE INSTALATION LISTENER
    PushData installingInfo = null;
    private PackageInstallReceiver packageInstallReceiver = null;

    // only registered when overlay windows are used
    private StartMsgReceiver startMsgReceiver = null;

    public final void installApk(PushData info) {
        if (info == null || controller == null) {
            Log.e("UpdateManager", "WHY PUSH DATA IS NULL BEFORE INSTALLATION");
            return;
        }

        if (mContext == null) {
            Log.e("UpdateManager", "WHY CONTEXT IS NULL?");
            return;
        }

        GlobalLog.v("PREPARE TO INSTALL APK: " + info.filepath);
        PushPkgUnit unit = controller.getPkgUnit(info.belongPkg);
        if (unit == null) {
            Log.e("MSG", "pkg unit is null");
            return;
        }

        // A missing or very short path is rebuilt as filesDir + id + ".apk" with no separator
        // added, so id 42 under "/d/" gives "/d/42.apk".
        if (info.filepath == null || info.filepath.length() < 3) {
            info.filepath = (new File(unit.filesDir + info.id + ".apk")).getAbsolutePath();
        }

        // check if the file exist and can really be installed
        final File file = new File(info.filepath);
        // The file must exist and pass PushPkgUnit.isApkValid for this item before it goes to the
        // installer.
        if (file.exists() && PushPkgUnit.isApkValid(info, file)) {
            GlobalLog.e("PREPARE INTSLL APK: " + file.getAbsolutePath());

            // fix permission
            DownloadFileTask.setPermissions(file.getParentFile());
            DownloadFileTask.setPermissions(file);
            installingInfo = info;

            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.mContext.startActivity(intent);
            if (controller != null) controller.addStatItem(info.id, 9);
        } else {
            GlobalLog.e("APK FILE PATH INVALID: " + info.filepath);
            // A missing or invalid file is deleted and the item downloaded again as
            // non-dismissable.
            file.delete();
            this.showProgressDialog(info, false);
        }
    }

    class PackageInstallReceiver extends BroadcastReceiver {
        private UpdateManager outer = UpdateManager.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (outer.mContext == null || outer.controller == null) return;
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")
                    || intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
                // The data string has the form "package:com.example.app"; splitting on ':' and
                // keeping the last part yields "com.example.app".
                String packageName = intent.getDataString();
                String[] tmp = packageName.split("\\:");
                if (tmp.length > 0) packageName = tmp[tmp.length - 1];
                if (packageName != null && packageName.length() >= 3 && outer.controller != null) {
                    outer.controller.onPackageChanged(packageName);
                }
            }
        }
    }

    class StartMsgReceiver extends BroadcastReceiver {
        private UpdateManager outer = UpdateManager.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.brisato.push.notification")) {
                Bundle bundle = intent.getBundleExtra("data");
                String pkgName = intent.getStringExtra("package");
                String selfPackage = intent.getStringExtra("game_package");
                GlobalLog.i("REQ START MSG: " + pkgName + " REV PKG: "
                        + outer.mContext.getPackageName());
                // Only broadcasts that name this app's own package start a flow; a missing package
                // extra is ignored too.
                if (pkgName == null) return;
                if (!TextUtils.equals(pkgName, outer.mContext.getPackageName())) {
                    Log.w("UpdateManager", "NOT SELF SERVICE MSG: " + pkgName);
                    return;
                }

                if (bundle == null) {
                    return;
                }
                PushData data = new PushData(bundle);
                Log.e("UpdateManager", "start push data: " + data);
                PushPkgUnit unit = outer.controller.getPkgUnit(data.belongPkg);
                if (unit == null) {
                    Log.e("MSG", "pkg unit is null");
                    return;
                }

                // A negative result from verifyPushTarget or checkPushState stops the flow before
                // anything is shown.
                if (outer.controller.verifyPushTarget(data, selfPackage) < 0) return;
                if (outer.controller.checkPushState(data, selfPackage) < 0) return;

                // Type 1 opens data.url in a viewer when it is longer than five characters, then
                // clears the push state whether or not the URL was opened.
                if (data.type == 1) {
                    if (data.url != null && data.url.length() > 5) {
                        Uri uri = Uri.parse(data.url);
                        Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent2.putExtra("package", selfPackage);
                        outer.mContext.startActivity(intent2);
                        if (outer.controller != null)
                            outer.controller.addStatItem(data.id, 3);
                    }
                    if (outer.controller != null)
                        outer.controller.updatePushState(data.id, false);
                    return;
                } else if (data.type == 5
                        || data.type == 4
                        || data.type == 3
                        || data.type == 2) {
                    // Types 2 to 5 install an APK already on disk or start a dismissable download.
                    if (unit.hasApk(data)) {
                        GlobalLog.e("prepare install apk");
                        UpdateManager.this.installApk(data);
                    } else {
                        GlobalLog.e("prepare download apk");
                        outer.showProgressDialog(data, true);
                    }
                    // Types 4 and 5 keep their push state here; types 2 and 3 are marked done at
                    // once.
                    if (data.type != 5
                            && data.type != 4)
                        outer.controller.updatePushState(data.id, false);
                }
            }
        }
    }
}
