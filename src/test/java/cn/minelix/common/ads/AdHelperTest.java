/*
 * Drives AdHelper in a Robolectric AppActivity and checks its views and callbacks. The splash,
 * banner and page ad come and go as children of the activity's frame, and the video callback shows
 * up as a JavaScript line that the Cocos2dxJavascriptJavaBridge tag logs from the GL thread.
 * Posted work runs only when a test idles the main looper, so counts are checked after idling, and
 * a removal made before an idle must drop a load that is still pending.
 */
package cn.minelix.common.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.minelix.common.SDKHelper;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

    private FrameLayout frame;

    @Before
    public void launch() {
        // The flag is static and survives from test to test, so each launch starts it at false.
        SDKHelper.isSplashAdCom = false;
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The frame the ads go into; it holds one child of its own, so an ad on show makes the
        // count two.
        frame = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Evaluation runs on another thread, so this polls the log up to 100 times, 50 ms apart (about
     * five seconds), before it fails.
     */
    public static void assertEvaluated(String js) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
                if (item.msg.equals("[GLThread] " + js)) return;
            }
            Thread.sleep(50);
        }
        fail("not evaluated on the GL thread: " + js);
    }

    private View splash() {
        assertEquals(2, frame.getChildCount());
        return frame.getChildAt(1);
    }

    @Test
    public void splashSkipRemovesItAndCarriesTheStartOn() throws Exception {
        View splash = splash();
        // The skip button is the splash's second child.
        Button skip = (Button) ((ViewGroup) splash).getChildAt(1);
        assertFalse(SDKHelper.isSplashAdCom);
        skip.performClick();
        assertEquals(1, frame.getChildCount());
        assertTrue(SDKHelper.isSplashAdCom);
        assertEvaluated("SDKUtil.onInitCom()");
    }

    @Test
    public void splashClickAndTimeOverRemoveItToo() {
        splash().performClick();
        assertEquals(1, frame.getChildCount());
        assertTrue(SDKHelper.isSplashAdCom);

        launch();
        SDKHelper.isSplashAdCom = false;
        splash();
        // Advancing the looper by the 3000 ms given to addSplashAd lets the splash time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, frame.getChildCount());
        assertTrue(SDKHelper.isSplashAdCom);
    }

    @Test
    public void bannerShowsFullWidthAtTheBottomAndHides() {
        splash().performClick();
        AdHelper.addBanner();
        // The banner is added by posted work, so it shows up only after idling.
        idle();
        assertEquals(2, frame.getChildCount());
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) frame.getChildAt(1).getLayoutParams();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, p.width);
        assertEquals(Gravity.BOTTOM, p.gravity);

        AdHelper.hideBanner();
        assertEquals(1, frame.getChildCount());

        // a banner that loads after hideBanner is never added
        AdHelper.addBanner();
        AdHelper.hideBanner();
        idle();
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void rewardVideoCloseAnswersTheJsOnTheGLThread() throws Exception {
        // a skipped video grants nothing; one watched to the end and closed grants the reward
        AdHelper.showVideoAd("skipped");
        // Child 2 of this dialog's layout is the skip control; the loop at the end checks that
        // this tag never reached the log.
        idle();
        ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
        idle();
        // A quote and a newline in the tag test the escaping seen in the expected call.
        AdHelper.showVideoAd("it's\na");
        idle();
        Dialog video = ShadowDialog.getLatestDialog();
        assertTrue(video.isShowing());
        ViewGroup layout = (ViewGroup) video.findViewById(android.R.id.content);
        ((ViewGroup) layout.getChildAt(0)).getChildAt(1).performClick();
        idle();
        assertFalse(video.isShowing());
        assertEvaluated("AdUtil.onVideoAdBack('it\\'s\\na')");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            assertFalse(item.msg, item.msg.contains("skipped"));
        }
    }

    @Test
    public void interstitialIsPlacedMovedAndRemoved() {
        splash().performClick();
        AdHelper.showPageAd("{\"w\":600,\"h\":300,\"name\":\"shop\",\"x\":10,\"y\":20,\"index\":0}");
        idle();
        assertEquals(2, frame.getChildCount());
        View ad = frame.getChildAt(1);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) ad.getLayoutParams();
        // The x and y of the JSON become the ad's left and top margins.
        assertEquals(10, p.leftMargin);
        assertEquals(20, p.topMargin);

        // Moving keeps the same view and changes only its margins; index 0 names the ad shown
        // above.
        AdHelper.setPageAdPos("{\"x\":30,\"y\":40,\"index\":0}");
        p = (FrameLayout.LayoutParams) ad.getLayoutParams();
        assertEquals(30, p.leftMargin);
        assertEquals(40, p.topMargin);

        AdHelper.removePageAd();
        assertEquals(1, frame.getChildCount());

        // a render that arrives after removePageAd is dropped; JSON without "w" requests nothing
        AdHelper.showPageAd("{\"w\":600,\"h\":300,\"name\":\"shop\",\"x\":10,\"y\":20,\"index\":0}");
        AdHelper.removePageAd();
        AdHelper.showPageAd("{\"h\":300,\"name\":\"bag\",\"x\":10,\"y\":20,\"index\":1}");
        idle();
        assertEquals(1, frame.getChildCount());
    }
}
