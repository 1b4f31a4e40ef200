/*
 * Receives WeChat SDK callbacks for the app. The launching or re-delivered intent goes to the
 * shared api held in SDKHelper, which calls onReq or onResp on this activity, and each callback
 * finishes it.
 */
package com.cyvora.pigCompose.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.minelix.common.SDKHelper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static String TAG = "MicroMsg.WXEntryActivity";

    public static IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SDKHelper.wxApi.handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this newest one, not the
        // launching intent.
        setIntent(intent);
        SDKHelper.wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Every request type reaches the default branch, so requests are only acknowledged by
        // closing.
        switch (req.getType()) {
            default:
                break;
        }

        finish();
    }


    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("qire", "微信onResp");
        // The response is handed to SDKHelper before finish so the result reaches the game side.
        SDKHelper.WXCallBack(baseResp);

        finish();
    }

}
