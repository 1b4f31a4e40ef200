package com.brisato.lib.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.brisato.lib.AppUtils;

import java.util.List;

/**
 * Reaching the controller driver app (com.brisato or com.brisato.play), a host program that is
 * only asked for through the PackageManager.
 */
public final class LaunchHelper {
    private LaunchHelper() {
    }

    /** An Intent for the activity answering action, or null when no installed app has one. */
    public static Intent getLaunchIntent(Context ctx, String action) {
        Intent intent = new Intent(action);
        // With flags 0 the query is not limited to default activities.
        List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, 0);
        if (list == null || list.isEmpty()) {
            return null;
        }
        // With several matches the first is taken; naming the class makes the intent explicit.
        intent.setClassName(list.get(0).activityInfo.packageName, list.get(0).activityInfo.name);
        return intent;
    }

    /** True when a version of the driver app is already installed. */
    public static boolean hasPreviousVersion(Context ctx) {
        // Either package name counts as an installed driver app.
        return AppUtils.isPackageInstalled(ctx, "com.brisato")
                || AppUtils.isPackageInstalled(ctx, "com.brisato.play");
    }
}
