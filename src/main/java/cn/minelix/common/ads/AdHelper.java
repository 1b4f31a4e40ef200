/*
 * Loads and places splash, bottom banner, rewarded video and positioned page ads through the
 * TTAdNative built in init, and reports verified rewarded video results to JavaScript through the
 * Cocos2d-x bridge. Every load returns early while mTTAdNative is null, so init must run first.
 * Banner, video and page ad work is posted to the UI thread, and each ad's view is handed to
 * AppActivity.addAd once it loads or renders. Static fields carry the shared state: needShowBanner
 * gates late banner loads, mTTAd keeps the last express ad, and the page ad fields link a JSON
 * request, its cached position and its rendered view by slot index.
 */
package cn.minelix.common.ads;

import android.graphics.Point;
import android.support.annotation.MainThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import cn.minelix.common.SDKHelper;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;

import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class AdHelper {
    /**
     * Set to true when the splash request ends in an error, a timeout or a loaded ad; nothing in
     * this class reads it or sets it back to false.
     */
    public static Boolean mHasLoaded;
    public static TTAdNative mTTAdNative;
    /**
     * Cleared by hideBanner, so a banner load that finishes after hiding is dropped in
     * onNativeExpressAdLoad instead of being shown.
     */
    public static Boolean needShowBanner = false;
    /**
     * Holds whichever express ad loaded last, banner or page ad, because both load paths assign
     * it; addBanner and onDestory destroy only this one.
     */
    public static TTNativeExpressAd mTTAd;
    /**
     * Created in init together with mTTAdNative; onSplashAdLoad calls
     * removeCallbacksAndMessages(null) on it.
     */
    public static WeakHandler mHandler;
    
    /**
     * Position for the page ad in slot 0, in pixels as passed to setPageAdPos; an X of 0 means no
     * cached position, so onRenderSuccess falls back to the request's own x and y.
     */
    public static int _cacheX0 = 0;
    public static int _cacheY0 = 0;
    
    /**
     * Same cache for every page ad whose index is not 0.
     */
    public static int _cacheX1 = 0;
    public static int _cacheY1 = 0;
    
    /**
     * Name of the page ad most recently requested; a render whose name differs is ignored, and
     * removePageAd resets it to empty so renders still pending are dropped.
     */
    private static String _showPage = "";

    /**
     * Rendered page ad views by slot, kept so setPageAdPos can move them after they are shown.
     */
    private static View _pageAd0;
    private static View _pageAd1;

    /**
     * Must run before any load method: it builds the handler and the TTAdNative that every request
     * checks for null.
     */
    public static void init(){
        mHandler = new WeakHandler(AppActivity.app);
        mTTAdNative = TTAdManagerHolder.get().createAdNative(AppActivity.app);
    }

    /**
     * Uses nothing that init sets, so the two calls may run in either order.
     */
    public static void init2(){
        TTAdManagerHolder.get().requestPermissionIfNecessary(AppActivity.app);
    }


    ///////////////////////////开屏广告///////////////////////////
    public static void addSplashAd(final Integer timeOut){
        // Runs on the caller's thread, unlike the other entry points, and sizes the splash to the
        // full screen in dp; for example 1080 by 1920 pixels at density 3.0 gives 360 by 640.
        Display display = AppActivity.app.getWindowManager().getDefaultDisplay(); 
        Point pt = new Point(); 
        display.getSize(pt); 
        int x = AdHelper.convertPixelToDp(pt.x);
        int y = AdHelper.convertPixelToDp(pt.y);
        Log.d("qire", "x:"+x+",y:"+y);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("836111988") //开屏广告位id
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(x, y)
                .setImageAcceptedSize(640, 1136)
                .build();
       
        // Returns silently when init has not run, so no splash is shown and SDKHelper is never
        // told the splash step finished.
        if (mTTAdNative == null) return;
        // timeOut is passed straight to the SDK as the load timeout.
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @MainThread
            @Override
            public void onError(int code, String message) {
                Log.d("qire", message);
                // Error and timeout only mark the load as ended; unlike the interaction callbacks
                // below, they neither set SDKHelper.isSplashAdCom nor call checkInitCom.
                mHasLoaded = true;
            }

            @MainThread
            @Override
            public void onTimeout() {
                mHasLoaded = true;
            }

            @MainThread
            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.d("qire", "开屏广告请求成功");
                mHasLoaded = true;
                // The handler comes from init, which also creates mTTAdNative, so the null check
                // before the load keeps this line from running without a handler.
                mHandler.removeCallbacksAndMessages(null);
                if(ad == null){
                    return;
                }
                //获取SplashView
                View view = ad.getSplashView();
                // A null layout parameter leaves placement of the splash view to
                // AppActivity.addAd.
                AppActivity.app.addAd(view, null);
                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        // Clicking, skipping and the countdown ending all remove the ad views and
                        // set the splash flag before checkInitCom runs, so the check always sees
                        // the flag already set.
                        AppActivity.app.removeAllAdView();
                        SDKHelper.isSplashAdCom = true;
                        SDKHelper.checkInitCom();
                        Log.d("qire", "onAdClicked");
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        // Showing the ad does not complete the splash step; only click, skip or
                        // time over do.
                        Log.d("qire", "onAdShow");
                    }

                    @Override
                    public void onAdSkip() {
                        Log.d("qire", "onAdSkip");
                        AppActivity.app.removeAllAdView();
                        SDKHelper.isSplashAdCom = true;
                        SDKHelper.checkInitCom();
                    }

                    @Override
                    public void onAdTimeOver() {
                        AppActivity.app.removeAllAdView();
                        SDKHelper.isSplashAdCom = true;
                        SDKHelper.checkInitCom();
                        Log.d("qire", "onAdTimeOver");
                    }
                });
            }
        }, timeOut);
    }

    ///////////////////////////横幅广告///////////////////////////
    //自动在底部
    public static void addBanner(){
        // Set before posting, so a hideBanner that runs while this request is in flight sets it
        // back to false and the result is then discarded.
        AdHelper.needShowBanner = true;
        AppActivity.app.runOnUiThread(
                new Runnable(){
                    @Override
                    public void run() {
                        // Destroys the previous express ad before requesting a new one; because
                        // page ads also store into mTTAd, this may be the current page ad rather
                        // than a banner.
                        if (mTTAd != null) {
                            mTTAd.destroy();
                        }
                        Display display = AppActivity.app.getWindowManager().getDefaultDisplay(); 
                        Point pt = new Point(); 
                        display.getSize(pt); 

                        // The accepted width is the full screen in dp and the height a fifth of
                        // the screen height; 1080 by 1920 pixels at density 3.0 gives 360 by 128
                        // dp.
                        int x = AdHelper.convertPixelToDp(pt.x);
                        int y = AdHelper.convertPixelToDp(pt.y);

                        AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId("932409990") //广告位id
                        .setSupportDeepLink(true)
                        .setAdCount(1)
                        .setExpressViewAcceptedSize(x, y*0.2f)
                        .setImageAcceptedSize(640, 320)
                        .build();
                        //请求广告，对请求回调的广告作渲染处理
                        if (mTTAdNative == null) return;

                        // Load errors are ignored, so a failed banner leaves nothing on screen and
                        // no retry is made.
                        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                            @Override
                            public void onError(int code, String message) {
                            }

                            @Override
                            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                                // Drops the result when hideBanner ran while the request was in
                                // flight.
                                if (!AdHelper.needShowBanner) return;
                                if (ads == null || ads.size() == 0) {
                                    return;
                                }
                                // Only the first ad is used; its view is added later, when
                                // rendering succeeds in bindAdListener.
                                mTTAd = ads.get(0);
                                // 设置轮播的时间间隔
                                mTTAd.setSlideIntervalTime(30 * 1000);
                                AdHelper.bindAdListener(mTTAd);
                                mTTAd.render();
                            }
                        });
                    }
                }
            );
    }

    public static void hideBanner(){
        // Cleared before posting, so a banner that loads after this call is discarded even though
        // the view removal runs later on the UI thread.
        AdHelper.needShowBanner = false;
        AppActivity.app.runOnUiThread(
            new Runnable(){
                @Override
                public void run() {
                    // Uses the same removeAllAdView call as the splash and page ad paths rather
                    // than removing the banner view alone.
                    AppActivity.app.removeAllAdView();
                }
            }
        );
    }

    /**
     * Adds the banner view only after the SDK reports a successful render; click, show and render
     * failure trigger nothing.
     */
    private static void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
            }

            @Override
            public void onAdShow(View view, int type) {
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // 铺满宽度，贴在底部
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                p.gravity = Gravity.BOTTOM;
                AppActivity.app.addAd(view, p);
            }
        });
       
        //dislike设置
        bindDislike(ad, false);
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
    }


    /**
     * 设置广告的不喜欢
     * @param ad
     * @param customStyle
     */
    public static void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
        // Registers a dislike callback against the activity whose selection and cancel handlers do
        // nothing.
        ad.setDislikeCallback(AppActivity.app, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value) {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    //////////////////////////激励视屏//////////////////////////
    public static void showVideoAd(final String data){
        // The data string is held until the player closes the video and, if the reward was
        // verified, is handed back to JavaScript unchanged apart from escaping.
        AppActivity.app.runOnUiThread(
                new Runnable(){
                    @Override
                    public void run() {
                        // No express view size is set for this slot, unlike splash and banner; the
                        // reward name and amount travel with the request.
                        AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId("936111945") //广告位id
                        .setSupportDeepLink(true)
                        .setAdCount(1)
                        .setImageAcceptedSize(1080, 1920)
                        .setRewardName("金币") //奖励的名称
                        .setRewardAmount(3)  //奖励的数量
                        .setOrientation(TTAdConstant.VERTICAL) //期望视频的播放方向
                        .build();
                        //请求广告，调用激励视频广告异步请求接口
                        if (mTTAdNative == null) return;

                        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
                            @Override
                            public void onError(int code, String message) {
                                Log.d("qire", "error:"+message);
                            }

                            //视频资源缓存到本地的回调
                            @Override
                            public void onRewardVideoCached() {
                                Log.d("qire", "rewardVideoAd video cached");
                            }

                            //视频广告的素材加载完毕
                            @Override
                            public void onRewardVideoAdLoad(final TTRewardVideoAd ad) {
                                Log.d("qire", "rewardVideoAd loaded");
                                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                                    // Starts false for each loaded ad and is set only by
                                    // onRewardVerify, so a video closed before verification
                                    // arrives reports nothing.
                                    private boolean rewardVerified;

                                    @Override
                                    public void onAdShow() {
                                        Log.d("qire", "rewardVideoAd show");
                                    }

                                    @Override
                                    public void onAdVideoBarClick() {
                                        Log.d("qire", "rewardVideoAd bar click");
                                    }

                                    @Override
                                    public void onAdClose() {
                                        Log.d("qire", "rewardVideoAd close");
                                        if (!rewardVerified) return;
                                        // Posted to the GL thread, where the Cocos2d-x JavaScript
                                        // engine runs, instead of calling the bridge from this SDK
                                        // callback.
                                        AppActivity.app.runOnGLThread(
                                            new Runnable(){
                                                @Override
                                                public void run() {
                                                    // Escaping keeps data inside the single-quoted JS
                                                    // literal: it's becomes it\'s, a backslash is
                                                    // doubled, and line breaks become \n or \r; a null
                                                    // data becomes the text null inside the quotes.
                                                    Log.d("qire", "msg:"+data);
                                                    // 转义后放入JS单引号字符串
                                                    String escaped = data == null ? null : data.replace("\\", "\\\\").replace("'", "\\'")
                                                            .replace("\n", "\\n").replace("\r", "\\r");
                                                    // Runs on close only once the reward was verified;
                                                    // a skipped or unverified video grants nothing.
                                                    Cocos2dxJavascriptJavaBridge.evalString("AdUtil.onVideoAdBack('"+escaped+"')");
                                                }
                                            }
                                        );
                                    }

                                    @Override
                                    public void onVideoComplete() {
                                        Log.d("qire", "rewardVideoAd complete");
                                    }    

                                    @Override
                                    public void onVideoError() {
                                        Log.d("qire", "rewardVideoAd onVideoError"); 
                                    }

                                    //奖励验证回调，rewardVerify：是否有效，rewardAmount：奖励数量，rewardName：奖励名称
                                    @Override
                                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                                        // Stores the SDK's verdict for onAdClose to read.
                                        rewardVerified = rewardVerify;
                                        Log.d("qire", "verify:" + rewardVerify +
                                            " amount:" + rewardAmount +
                                            " name:" + rewardName);
                                    }

                                    @Override
                                    public void onSkippedVideo() {
                                        Log.d("qire", "rewardVideoAd onSkippedVideo");
                                    }

                            });
                                // Download progress for an app promoted in the video is not
                                // tracked; every callback is empty.
                                ad.setDownloadListener(new TTAppDownloadListener() {
                                    @Override
                                    public void onIdle() {
                                    }

                                    @Override
                                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                                    }

                                    @Override
                                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                                    }

                                    @Override
                                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                                    }

                                    @Override
                                    public void onInstalled(String fileName, String appName) {
                                    }

                                    @Override
                                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                                    }
                                });
                                // Shown as soon as the material loads, without waiting for
                                // onRewardVideoCached.
                                ad.showRewardVideoAd(AppActivity.app);
                            }
                        });
                    }
                }
            );
    }

    //////////////////////////插屏//////////////////////////
    public static void showPageAd(final String pageJson){
        Log.d("qire", "55555555");
        AppActivity.app.runOnUiThread(
            new Runnable(){
                @Override
                public void run() {
                    // pageJson must carry w, h and name for the request, plus x, y and index read
                    // later in onRenderSuccess; bad JSON or a missing key logs and returns before
                    // any request is made.
                    int x, y;
                    try{
                        JSONObject json = new JSONObject(pageJson);
                        int w = json.getInt("w");
                        int h = json.getInt("h");
                        // Only the size is converted to dp; w 600 and h 400 at density 2.0 give
                        // 300 by 200.
                        x = convertPixelToDp(w);
                        y = convertPixelToDp(h);
                        // Recording the name here makes this request the current one, so a render
                        // from an earlier request that arrives later is ignored.
                        _showPage = json.getString("name");
                    } catch(Exception e){
                       Log.d("qire", "解析参数失败:" + e.toString());
                       return;
                    }

                    AdSlot slot = new AdSlot.Builder()
                                            .setCodeId("936111407")
                                            .setSupportDeepLink(true)
                                            .setAdCount(1)
                                            .setExpressViewAcceptedSize(x, y)
                                            .setImageAcceptedSize(640, 320)
                                            .build();

                    if (mTTAdNative == null) return;
                    mTTAdNative.loadInteractionExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            Log.d("qire", "load error : " + code + ", " + message);
                            // A load error also clears ad views through removeAllAdView.
                            AppActivity.app.removeAllAdView();
                        }

                        @Override
                        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                            if (ads == null || ads.size() == 0) {
                                return;
                            }
                            // Overwrites mTTAd, so a banner stored there is no longer destroyed by
                            // addBanner or onDestory.
                            mTTAd = ads.get(0);
                            // The same pageJson is passed on so the render callback can read the
                            // position and slot.
                            bindAdListenerPage(mTTAd, pageJson);
                            mTTAd.render();
                        }
                    });
                }
            }
        );

    }

    /**
     * Adds the rendered page ad only if it still matches the current page name, at the cached
     * setPageAdPos position for its slot if one exists, otherwise at the request's own x and y.
     */
    public static void bindAdListenerPage(TTNativeExpressAd ad, final String pageJson) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdDismiss() {
                Log.d("qire", "广告关闭");
            }

            @Override
            public void onAdClicked(View view, int type) {
                Log.d("qire", "广告被点击");
            }

            @Override
            public void onAdShow(View view, int type) {
                Log.d("qire", "广告展示");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.d("qire", msg + " code:" + code);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                int x,y,index;
                String name;
                try{
                    JSONObject json = new JSONObject(pageJson);
                    x = json.getInt("x");
                    y = json.getInt("y");
                    index = json.getInt("index");
                    name = json.getString("name");
                } catch(Exception e){
                   Log.d("qire", "解析参数失败:" + e.toString());
                   return;
                }
                // Drops renders for a request superseded by a later showPageAd or cleared by
                // removePageAd.
                if(!name.equals(AdHelper._showPage)){
                    return;
                }
                // Index 0 uses slot 0 and every other index shares slot 1; a cached X of 0 counts
                // as no cache even with a cached Y, so after setPageAdPos with x 0 and y 50 the
                // request's own coordinates are used.
                if(index == 0){
                    if(AdHelper._cacheX0 != 0){
                        x = AdHelper._cacheX0;
                        y = AdHelper._cacheY0;
                    }
                } else {
                    if(AdHelper._cacheX1 != 0){
                        x = AdHelper._cacheX1;
                        y = AdHelper._cacheY1;
                    }
                }

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // Margins take x and y as given, in pixels with no dp conversion, unlike the
                // requested size.
                layoutParams.leftMargin = x;
                layoutParams.topMargin = y;
                Log.d("qire", "渲染成功");
                if(index == 0){
                    // Kept so setPageAdPos can move this view later; a second render for the same
                    // slot replaces the reference.
                    AdHelper._pageAd0 = view;
                } else {
                    AdHelper._pageAd1 = view;
                }
                AppActivity.app.addAd(view, layoutParams);
            }
        });

        //设置下载的监听
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        // Only download-type ads get this listener, and its callbacks only log progress.
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                Log.d("qire", "点击开始下载");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                Log.d("qire", "下载中，点击暂停");
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                Log.d("qire", "下载暂停，点击继续");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                Log.d("qire", "下载失败，点击重新下载");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                Log.d("qire", "安装完成，点击图片打开");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                Log.d("qire", "点击安装");
            }
        });
    }


    /**
     * Caches the position for the slot first, so it applies to an ad that renders later, then
     * moves the shown view of that slot, if any, by rewriting its margins.
     */
    public static void setPageAdPos(final String pageJson){
        AppActivity.app.runOnUiThread(
            new Runnable(){
                @Override
                public void run() {
                    int x, y,index;
                    try{
                        JSONObject json = new JSONObject(pageJson);
                        x = json.getInt("x");
                        y = json.getInt("y");
                        index = json.getInt("index");

                        if(index == 0){
                            _cacheX0 = x;
                            _cacheY0 = y;
                            // Returning inside the try still leaves the cache updated, so a later
                            // render uses it.
                            if(_pageAd0 == null) return;
                        } else {
                            _cacheX1 = x;
                            _cacheY1 = y;
                            if(_pageAd1 == null) return;
                        }
                    } catch(Exception e){
                       Log.d("qire", "解析参数失败:" + e.toString());
                       return;
                    }
                    try{
                        if(index == 0){
                            // The cast expects the FrameLayout layout parameters given in
                            // onRenderSuccess; any exception here is caught and logged, and the
                            // cache stays updated.
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)_pageAd0.getLayoutParams();
                            layoutParams.leftMargin = x;
                            layoutParams.topMargin = y;
                            _pageAd0.setLayoutParams(layoutParams);
                        } else {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)_pageAd1.getLayoutParams();
                            layoutParams.leftMargin = x;
                            layoutParams.topMargin = y;
                            _pageAd1.setLayoutParams(layoutParams);
                        }
                    } catch(Exception e){
                        Log.d("qire", e.toString());
                    }
                }
            }
        );
    }

    /**
     * The page name and view references are cleared on the caller's thread at once, so a render
     * arriving before the posted work runs is already ignored; the cached positions are reset and
     * the views removed on the UI thread.
     */
    public static void removePageAd(){
        _showPage = "";
        _pageAd0 = null;
        _pageAd1 = null;
        AppActivity.app.runOnUiThread(
            new Runnable(){
                @Override
                public void run() {
                    _cacheX0 = 0;
                    _cacheY0 = 0;
                    _cacheX1 = 0;
                    _cacheY1 = 0;
                    AppActivity.app.removeAllAdView();
                }
            }
        );
    }


    /**
     * Divides by the display density and truncates toward zero; 1000 pixels at density 3.0 gives
     * 333 dp.
     */
    private static int convertPixelToDp(int pixel) {
        DisplayMetrics dm = AppActivity.getContext().getResources().getDisplayMetrics();
        return (int) (pixel / dm.density);
    }

    /**
     * Destroys only the express ad in mTTAd; the splash and rewarded video ad objects are not
     * stored in this class.
     */
    public static void onDestory(){
        if (mTTAd != null) {
            mTTAd.destroy();
        }
    }
}
