package com.brisato.lib.controller;

import android.content.Context;

import com.brisato.lib.AppUtils;

/**
 * Questions about installed packages and the device language.
 */
public final class PackageChecker {
    private PackageChecker() {
    }

    public static boolean isInstalled(Context ctx, String pkg) {
        return AppUtils.isPackageInstalled(ctx, pkg);
    }

    /** 1 when the device language is Chinese, 3 otherwise. */
    public static int getLanguageType(Context ctx) {
        // LocalStrings tests this value for 1 to pick its Chinese texts.
        return AppUtils.getLanguage(ctx, false);
    }
}
