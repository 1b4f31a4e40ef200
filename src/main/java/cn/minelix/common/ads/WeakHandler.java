package cn.minelix.common.ads;

import android.content.Context;
import android.os.Handler;

/**
 * A main-thread handler that keeps no reference to the activity it was made for.
 */
public class WeakHandler extends Handler {

    public WeakHandler(Context context) {
        super(context.getMainLooper());
    }
}
