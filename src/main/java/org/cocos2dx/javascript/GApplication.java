package org.cocos2dx.javascript;

import android.app.Application;

import cn.minelix.common.SDKHelper;
import cn.minelix.common.ads.TTAdManagerHolder;

import com.cyvora.pigCompose.R;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class GApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs once per process, before any activity starts, so the ad manager is ready early.
        TTAdManagerHolder.init(this);
        // WeChat replies reach WXEntryActivity through this api, even when it starts a new process.
        SDKHelper.wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id), false);
        SDKHelper.wxApi.registerApp(getString(R.string.wx_app_id));
    }
}
