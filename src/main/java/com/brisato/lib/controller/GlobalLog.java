package com.brisato.lib.controller;

import android.util.Log;

/**
 * SDK log: verbose, debug and info lines are written only while DEBUG is on (set by
 * BrisatoConfig.applyConfig from the config key "debug"); warnings and errors always.
 */
public final class GlobalLog {
    /**
     * Read on each call, so changing it takes effect at once.
     */
    public static boolean DEBUG = false;
    private static final String TAG = "BrisatoSDK";

    private GlobalLog() {
    }

    public static void v(String msg) {
        // String.valueOf logs a null message as "null".
        if (DEBUG) Log.v(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        if (DEBUG) Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        if (DEBUG) Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
