package cn.minelix.common.ads;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;

/**
 * Holds the process-wide ad manager, made once when the application starts.
 */
public class TTAdManagerHolder {

    private static TTAdManager sManager;

    public static void init(Context context) {
        if (sManager == null) {
            sManager = new TTAdManager();
        }
    }

    static TTAdManager get() {
        return sManager;
    }
}
