/*
 * Checks the exit confirmation: the exit key in a game starts VRTipActivity for a result, and the
 * game finishes only when the tip returns 101. The tip carries the key that closes it, closes
 * itself after a delay, and in VR shows its text twice, once per half. press requires both the
 * down and the up to be consumed, then runs the main looper; tipAsked pops the next started
 * activity and checks its target and request code 100. The config test changes the shared
 * BrisatoConfig singleton and must restore it.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisato.lib.utils.BrisatoConfig;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class ControllerExitTest {
    public static class GeneralGame extends GeneralControllerActivity {
    }

    public static class NativeGame extends NativeControllerActivity {
    }

    public static class UnityGame extends ExUnityGameActivity {
    }

    public static class VRGame extends ExVRUnityGameActivity {
    }

    static void press(Activity activity, KeyEvent down) {
        assertTrue(activity.dispatchKeyEvent(down));
        assertTrue(activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowActivity.IntentForResult tipAsked(Activity game) {
        ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        // When nothing was started, asked is null and this line throws a NullPointerException.
        assertEquals(VRTipActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(100, asked.requestCode);
        return asked;
    }

    static VRTipActivity tip(Intent intent) {
        // Builds the tip from the intent the game sent, so its extras reach the tip as in a real
        // start.
        return Robolectric.buildActivity(VRTipActivity.class, intent).setup().get();
    }

    @Test
    public void backAsksAndTheSameKeyInTheTipExits() {
        GeneralGame game = Robolectric.buildActivity(GeneralGame.class).setup().get();
        press(game, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowActivity.IntentForResult asked = tipAsked(game);
        assertEquals("Press again to exit", asked.intent.getStringExtra("textStr"));
        // closeKey 4 is KEYCODE_BACK, the same key that opened the tip.
        assertEquals(4, asked.intent.getIntExtra("closeKey", -1));
        press(game, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A second back while the tip is pending must neither start another tip nor finish the
        // game.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertFalse(game.isFinishing());

        VRTipActivity tip = tip(asked.intent);
        assertTrue(tip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(101, shadowOf(tip).getResultCode());
        // receiveResult hands the tip's result code to the game, and 101 makes the game finish.
        shadowOf(game).receiveResult(asked.intent, 101, null);
        assertTrue(game.isFinishing());
    }

    @Test
    public void gamepadSelectAsksInNativeAndUnityGamesAndATimedOutTipAsksAgain() {
        for (Class<? extends Activity> cls : java.util.Arrays.asList(NativeGame.class, UnityGame.class)) {
            Activity game = Robolectric.buildActivity(cls).setup().get();
            press(game, Pads.key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
            ShadowActivity.IntentForResult asked = tipAsked(game);

            VRTipActivity tip = tip(asked.intent);
            // Without any key, 3000 ms of looper time lets the tip finish by itself; the game then
            // sees RESULT_CANCELED, keeps running, and the same key asks again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            assertTrue(tip.isFinishing());
            shadowOf(game).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
            assertFalse(game.isFinishing());
            press(game, Pads.key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
            tipAsked(game);
        }
    }

    @Test
    public void backButtonCodeChoosesTheExitKey() {
        BrisatoConfig config = BrisatoConfig.getInstance();
        // Makes BACK the only exit key: with backAddSelect false, SELECT is no longer consumed
        // while BACK still asks.
        config.backButtonCode = KeyEvent.KEYCODE_BACK;
        config.backAddSelect = false;
        try {
            GeneralGame game = Robolectric.buildActivity(GeneralGame.class).setup().get();
            // Dispatched directly rather than through press, because press would fail on exactly
            // the false result this checks.
            assertFalse(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT)));
            press(game, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            tipAsked(game);
        } finally {
            // Restores SELECT and backAddSelect true, which the other tests rely on, since the
            // singleton outlives this test.
            config.backButtonCode = KeyEvent.KEYCODE_BUTTON_SELECT;
            config.backAddSelect = true;
        }
    }

    /**
     * Runs under the zh-rCN locale, so the tip text comes from that locale's strings.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void vrGameAsksThroughTheSplitTipWithItsDelayAndCloseKey() {
        VRGame game = Robolectric.buildActivity(VRGame.class).setup().get();
        press(game, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first tip is cancelled, so the game stays and can ask again by SELECT, which the tip
        // must then carry as its close key.
        shadowOf(game).receiveResult(tipAsked(game).intent, Activity.RESULT_CANCELED, null);
        assertFalse(game.isFinishing());
        press(game, Pads.key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        ShadowActivity.IntentForResult asked = tipAsked(game);
        assertEquals(KeyEvent.KEYCODE_BUTTON_SELECT, asked.intent.getIntExtra("closeKey", -1));

        VRTipActivity tip = tip(asked.intent);
        // The VR tip's content holds a container of two halves, each with a TextView first, and
        // both must show the same text.
        ViewGroup halves = (ViewGroup) ((ViewGroup) tip.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 2; i++) {
            assertEquals("再按一次确认退出", ((TextView) ((ViewGroup) halves.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Unlike the 3000 ms case above, 2000 ms does not yet close the VR tip.
        assertFalse(tip.isFinishing());
        tip.dispatchKeyEvent(Pads.key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(101, shadowOf(tip).getResultCode());
        assertTrue(tip.isFinishing());
        shadowOf(game).receiveResult(asked.intent, 101, null);
        assertTrue(game.isFinishing());
    }
}
