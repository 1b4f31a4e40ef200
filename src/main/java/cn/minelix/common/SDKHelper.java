package cn.minelix.common;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Static SDK state shared with the JS side; results go back to the JS object SDKUtil on the GL
 * thread, the way AdHelper answers AdUtil.
 */
public class SDKHelper {
    /**
     * Set once the splash ad is clicked, skipped or over.
     */
    public static boolean isSplashAdCom = false;
    public static IWXAPI wxApi;

    /**
     * Tells the game that the start-up ads are done, so it goes on to its first scene.
     */
    public static void checkInitCom() {
        if (!isSplashAdCom) return;
        evalOnGLThread("SDKUtil.onInitCom()");
    }

    /**
     * Hands a WeChat reply on: its type, error code and, for a login, the auth code.
     */
    public static void WXCallBack(BaseResp resp) {
        String code = resp instanceof SendAuth.Resp ? ((SendAuth.Resp) resp).code : null;
        evalOnGLThread("SDKUtil.onWXCallBack(" + resp.getType() + "," + resp.errCode + ",'"
                + (code == null ? "" : code.replace("\\", "\\\\").replace("'", "\\'")) + "')");
    }

    private static void evalOnGLThread(final String js) {
        // Without the game's activity (WeChat may start the process just for its reply) no JS hears it.
        if (AppActivity.app == null) return;
        AppActivity.app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(js);
            }
        });
    }
}
