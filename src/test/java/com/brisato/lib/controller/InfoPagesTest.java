/*
 * Drives InfoActivity through Robolectric for each value of the "view" extra: 0 loads a web page
 * with a loading tip, 1 shows one guide image, 2 shows the same bitmap twice, and 3 shows a push
 * image read from a file, while view 7 or no extra finishes the page during setup. Each page is
 * built with open(), which also runs queued main-looper work, and its views are reached by child
 * index under root(). The last test covers PushMessageView on a plain host activity, where every
 * way of declining a source-1 push is reported to a BrisatoRecomdService as handlePushData with
 * false.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisato.lib.popup.PushMessageView;
import com.brisato.lib.utils.BrisatoRecomdService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {
    /**
     * Empty subclass so Robolectric can build a ControllerActivityInternal as a running activity
     * and the test can call showGameGuide on it.
     */
    public static class Game extends ControllerActivityInternal {
    }

    @Before
    public void reset() {
        // The static InfoActivity.isStart flag is set back to false before each test, so every
        // test starts from the same value.
        InfoActivity.isStart = false;
    }

    static InfoActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume; idling the main looper
        // afterwards runs any work posted during setup before the caller inspects the page.
        InfoActivity page = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    static Intent view(int view) {
        // The "view" extra selects which page InfoActivity builds.
        return new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class).putExtra("view", view);
    }

    /** The web page, pointed at this machine instead of the page's fixed host. */
    static Intent web() {
        return view(0).putExtra("url", "file:///android_asset/none.html");
    }

    static ViewGroup root(Activity activity) {
        // The first child of android.R.id.content is the view the activity set as its content;
        // tests then pick its children by index.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static int pixel(ImageView image) {
        // Reads the top-left pixel of the bitmap, enough to tell two guide images apart; a
        // drawable that is not a BitmapDrawable makes the cast throw ClassCastException.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void webPageShowsTheLoadingTipUntilLoadedAndBackOrSelectCloseIt() {
        InfoActivity page = open(web());
        WebView web = (WebView) root(page).getChildAt(0);
        TextView tip = (TextView) root(page).getChildAt(1);
        assertEquals("file:///android_asset/none.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Loading…", tip.getText().toString());
        // Reporting progress 100 through the page's WebChromeClient is what hides the tip.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, tip.getVisibility());
        // A plain back key finishes the page at once, with no looper idle needed.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());

        InfoActivity other = open(web());
        // Gamepad keys come from device 1 with the gamepad source: X leaves the page open, SELECT
        // closes it; the looper is idled before each check.
        other.dispatchKeyEvent(Pads.key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(other.isFinishing());
        other.dispatchKeyEvent(Pads.key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseDeviceGetsChineseTipAndGuide() {
        // Under the zh-rCN qualifier the tip text changes, and the view-1 guide shows a different
        // image, told apart from the default one (asserted in the next test) by its corner pixel.
        assertEquals("正在加载…", ((TextView) root(open(web())).getChildAt(1)).getText().toString());
        assertEquals(0xFFA03C28, pixel((ImageView) root(open(view(1))).getChildAt(0)));
    }

    @Test
    public void guideShowsOnceOrTwiceAndAnyInputClosesIt() {
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        // showGameGuide(true) starts InfoActivity with view 1; that started intent is then reused
        // to open the guide twice.
        game.showGameGuide(true);
        Intent guide = shadowOf(game).getNextStartedActivity();
        assertEquals(1, guide.getIntExtra("view", -1));

        InfoActivity tapped = open(guide);
        assertEquals(0xFF285AA0, pixel((ImageView) root(tapped).getChildAt(0)));
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN touch at (1,1) is enough to finish the guide.
        tapped.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(tapped.isFinishing());
        InfoActivity keyed = open(guide);
        // Any key, here a keyboard A, also finishes it.
        keyed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(keyed.isFinishing());

        InfoActivity vr = open(view(2));
        // On view 2 the root's first child is a container of two ImageViews that share one Bitmap
        // instance.
        ViewGroup pair = (ViewGroup) root(vr).getChildAt(0);
        assertEquals(2, pair.getChildCount());
        assertSame(((BitmapDrawable) ((ImageView) pair.getChildAt(0)).getDrawable()).getBitmap(),
                ((BitmapDrawable) ((ImageView) pair.getChildAt(1)).getDrawable()).getBitmap());
        vr.dispatchKeyEvent(Pads.key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vr.isFinishing());

        // An unknown view number and an intent without the extra both make the page finish during
        // setup.
        assertTrue(open(view(7)).isFinishing());
        assertTrue(open(new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class)).isFinishing());
    }

    static Intent push(int source) throws Exception {
        // Writes a blank 40x30 PNG to the cache dir and returns a view-3 intent naming it, with
        // push id 7 and the given source; every call overwrites the same push.png.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "push.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return view(3).putExtra("push_path", png.getPath()).putExtra("push_id", 7).putExtra("source", source);
    }

    @Test
    public void pushImageAnswersAfterTwoSecondsToTheControllerService() throws Exception {
        ShadowLog.clear();
        InfoActivity page = open(push(0));
        ImageView image = (ImageView) root(page).getChildAt(0);
        // A click before 2000 ms of looper time have passed does nothing; after the main looper's
        // clock is advanced by 2000 ms, the same click finishes the page and logs acceptance under
        // the tag BrisatoSDK.
        image.performClick();
        assertFalse(page.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        image.performClick();
        assertTrue(page.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("BrisatoSDK").stream().anyMatch(l -> l.msg.equals("push 7 accepted")));

        // A push_path to a missing file, or a real file with no push_id, makes the page finish
        // during setup.
        assertTrue(open(view(3).putExtra("push_id", 7).putExtra("push_path", "/nothing.png")).isFinishing());
        assertTrue(open(view(3).putExtra("push_path", push(0).getStringExtra("push_path"))).isFinishing());
    }

    @Test
    public void pushDeclinesGoToTheRecommendationServiceForSourceOne() throws Exception {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy records each call on the service as the method name and its first two
        // arguments; it returns null for every call.
        BrisatoRecomdService recomd = (BrisatoRecomdService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BrisatoRecomdService.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[0] + " " + args[1]);
                    return null;
                });
        for (int way = 0; way < 3; way++) {
            // The host is a plain Activity built with the source-1 push intent, and
            // PushMessageView is shown on it.
            Activity host = Robolectric.buildActivity(Activity.class, push(1)).setup().get();
            PushMessageView page = new PushMessageView(host);
            page.setRecomdService(recomd);
            page.show();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            // Three ways to decline are tried: clicking the root's second child, a back key, and a
            // controller SELECT key; each must finish the host.
            if (way == 0) root(host).getChildAt(1).performClick();
            if (way == 1) page.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            if (way == 2) page.handleControllerKey(new ControllerKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
            assertTrue(host.isFinishing());
        }
        // Each decline reports push 7 once, with false.
        assertEquals("[handlePushData 7 false, handlePushData 7 false, handlePushData 7 false]", calls.toString());
    }
}
