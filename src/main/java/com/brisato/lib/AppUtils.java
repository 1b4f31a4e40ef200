package com.brisato.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;

/**
 * Static helpers about the device, the system and installed packages.
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** Version code of this application. */
    public static int getVersionCode(Context ctx) {
        return getVersionCode(ctx, ctx.getPackageName());
    }

    public static int getCurrentVersion(Context ctx) {
        return getVersionCode(ctx);
    }

    /** Version code of the given package, 0 when it is not installed. */
    public static int getVersionCode(Context ctx, String pkg) {
        int code = getInstalledVersion(ctx, pkg);
        return code < 0 ? 0 : code;
    }

    public static int getApkCode(Context ctx, String pkg) {
        return getVersionCode(ctx, pkg);
    }

    /** Version code of the given package, -1 when it is not installed. */
    public static int getInstalledVersion(Context ctx, String pkg) {
        PackageInfo info = getPackageInfo(ctx, pkg);
        return info == null ? -1 : info.versionCode;
    }

    public static boolean isPackageInstalled(Context ctx, String pkg) {
        return getPackageInfo(ctx, pkg) != null;
    }

    public static boolean isAppInstalled(Context ctx, String pkg) {
        return isPackageInstalled(ctx, pkg);
    }

    private static PackageInfo getPackageInfo(Context ctx, String pkg) {
        if (ctx == null || pkg == null) {
            return null;
        }
        try {
            return ctx.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** True when the current hour is in [startHour, endHour). */
    public static boolean isInTimeRange(int startHour, int endHour) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= startHour && hour < endHour;
    }

    /**
     * Language of the device: 1 Chinese, 2 traditional Chinese (Taiwan, Hong Kong, Macau; only when
     * byRegion is set, else 1), 3 any other language.
     */
    public static int getLanguage(Context ctx, boolean byRegion) {
        Locale locale = ctx == null ? Locale.getDefault()
                : ctx.getResources().getConfiguration().getLocales().get(0);
        if (!"zh".equals(locale.getLanguage())) {
            return 3;
        }
        String country = locale.getCountry();
        if (byRegion && ("TW".equals(country) || "HK".equals(country) || "MO".equals(country))) {
            return 2;
        }
        return 1;
    }
}
