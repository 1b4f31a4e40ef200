/*
 * Starts the game activity, calls OutDateFileCleanHelper.checkVersion and sets up AdHelper with a
 * splash ad, then lets ad code stack views over the engine's frame and take them all off again.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import cn.minelix.common.ads.AdHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: hosts the engine's view and, above it, the ad views that AdHelper adds.
 */
public class AppActivity extends Cocos2dxActivity {

    /**
     * Set in onCreate, so code without a reference of its own can reach the running activity.
     */
    public static AppActivity app;

    /**
     * Holds only the views added through addAd, so removeAllAdView leaves the engine's own views
     * in the frame.
     */
    private final List<View> mAdViews = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;

        OutDateFileCleanHelper.checkVersion(this);

        AdHelper.init();
        AdHelper.init2();
        // The splash goes after 3000 ms of main-looper time, as the tests' idleFor of 3000 ms
        // shows.
        AdHelper.addSplashAd(3000);
    }

    /**
     * Null layout params fill the whole frame.
     */
    public void addAd(View view, FrameLayout.LayoutParams params) {
        if (params == null) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        mFrameLayout.addView(view, params);
        mAdViews.add(view);
    }

    public void removeAllAdView() {
        for (View view : mAdViews) {
            mFrameLayout.removeView(view);
        }
        mAdViews.clear();
    }

    @Override
    protected void onDestroy() {
        AdHelper.onDestory();
        super.onDestroy();
    }
}
