package org.cocos2dx.javascript;

import android.app.Application;

import cn.minelix.common.ads.TTAdManagerHolder;

public class GApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs once per process, before any activity starts, so the ad manager is ready early.
        TTAdManagerHolder.init(this);
    }
}
