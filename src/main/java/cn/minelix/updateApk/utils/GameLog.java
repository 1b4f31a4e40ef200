package cn.minelix.updateApk.utils;

import android.util.Log;

/**
 * Logs under the simple name of the calling class.
 */
public class GameLog {

	public static void i(Class<?> cls, String msg) {
		Log.i(cls.getSimpleName(), msg);
	}

	public static void e(Class<?> cls, Exception e) {
		Log.e(cls.getSimpleName(), String.valueOf(e), e);
	}
}
