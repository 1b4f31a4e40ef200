/*
 * Robolectric tests that hand a WeChat auth reply to WXEntryActivity, built with the WeChat SDK's
 * own classes, and check that the activity finishes. When the game activity is running, they also
 * check that the reply reaches the game as a script call. The reply() helper packs a SendAuth.Resp
 * into a bundle and sends it through MMessageActV2. It then takes the intent that send started,
 * creates WXEntryActivity from it and drains the main looper. Both tests depend on the static
 * AppActivity.app: the first sets it by starting AppActivity, and the second clears it.
 */
package com.cyvora.pigCompose.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.minelix.common.ads.AdHelperTest;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void authReplyReachesTheGameAndTheActivityFinishes() throws Exception {
        // Starting AppActivity sets AppActivity.app, so the reply has a game to pass its result
        // to.
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(reply().isFinishing());
        // The errCode 0 and code "0a1B2c" set in reply() are the last two arguments of the
        // expected call.
        AdHelperTest.assertEvaluated("SDKUtil.onWXCallBack(1,0,'0a1B2c')");
    }

    @Test
    public void replyWithoutTheGameStillFinishes() {
        AppActivity.app = null; // WeChat started the process for its reply alone
        assertTrue(reply().isFinishing());
        // The bridge stub logs every evaluated script under this tag, so an empty log shows that
        // nothing was sent to the game.
        assertTrue(ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").isEmpty());
    }

    /** WeChat's auth reply delivered to WXEntryActivity. */
    private static WXEntryActivity reply() {
        // The application is both the sender and the addressee: the reply targets this app's own
        // package.
        Application app = RuntimeEnvironment.getApplication();
        // the intent WeChat sends back for an auth request, made with the SDK's own classes
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "0a1B2c";
        resp.state = "login";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        args.content = "weixin://sendresp";
        // If send fails, no intent is started and getNextStartedActivity below would give null.
        assertTrue(MMessageActV2.send(app, args));
        // Robolectric does not launch the activity; it only records the intent, which is taken
        // here.
        Intent sent = shadowOf(app).getNextStartedActivity();
        // Checks that the SDK addressed the intent to this class, so the package layout matches
        // what the SDK looks for.
        assertEquals(WXEntryActivity.class.getName(), sent.getComponent().getClassName());

        // Only create() runs, so the reply must be handled, and finish() called, from onCreate or
        // from the work it posts.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, sent).create().get();
        // Runs the work posted to the main looper before the caller asserts on the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
