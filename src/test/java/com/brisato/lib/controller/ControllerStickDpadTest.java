/*
 * Checks how the controller service rewrites input. In D-pad mode 1, the left stick and the hat
 * become direction keys, and stick simulation turns D-pad input into stick values. Held direction
 * keys repeat on a timer for registered activities, and triggers become L2 and R2 keys once
 * enabled. Activities log to the static LOG, cleared before each test; send dispatches its events
 * in order and runs the main looper once so posted callbacks land before the asserts. Timing
 * checks advance the looper clock with idleFor.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class ControllerStickDpadTest {
    static final List<String> LOG = new ArrayList<>();

    public static class UnityGame extends ExUnityGameActivity {
        @Override public void onControllerKeyDown(int order, int key, ControllerKeyEvent e) { LOG.add("down " + key); }
        @Override public void onControllerKeyUp(int order, int key, ControllerKeyEvent e) { LOG.add("up " + key); }
    }

    public static class CompatGame extends CompatControllerActivity {
        @Override public void onControllerKeyDown(int order, int key, ControllerKeyEvent e) { LOG.add("down " + key + " " + order); }
        @Override public void onControllerStickEvent(int order, StickEvent e) { LOG.add("stick " + e.leftX + " " + e.leftY); }
    }

    public static class Game extends ControllerActivityInternal {
        @Override public void onControllerKeyDown(int order, int key, ControllerKeyEvent e) { LOG.add("down " + key); }
        @Override public void onLeftStickChanged(int order, float x, float y) { LOG.add("left " + x + " " + y); }
        @Override public void onRightStickChanged(int order, float x, float y) { LOG.add("right " + x + " " + y); }
    }

    @Before
    public void clear() {
        LOG.clear();
    }

    static void send(Activity activity, Object... events) {
        for (Object event : events) {
            if (event instanceof KeyEvent) activity.dispatchKeyEvent((KeyEvent) event);
            else activity.dispatchGenericMotionEvent((MotionEvent) event);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dpadModeOneTurnsTheLeftStickAndTheHatIntoDirectionKeys() {
        UnityGame unity = Robolectric.buildActivity(UnityGame.class).setup().get();
        // X -0.8 presses DPAD_LEFT (21) and -0.3 releases it, so the threshold lies between 0.3
        // and 0.8; HAT_Y 1 presses DPAD_DOWN (20) and 0 releases it.
        send(unity, Pads.axes(1, MotionEvent.AXIS_X, -0.8f), Pads.axes(1, MotionEvent.AXIS_X, -0.3f),
                Pads.axes(1, MotionEvent.AXIS_HAT_Y, 1f), Pads.axes(1, MotionEvent.AXIS_HAT_Y, 0f));
        // The Unity activity is in mode 1 without the test setting any mode.
        assertEquals(Arrays.asList("down 21", "up 21", "down 20", "up 20"), LOG);

        // mode 0 (the default): the stick stays a stick
        LOG.clear();
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        send(game, Pads.axes(1, MotionEvent.AXIS_X, -0.8f));
        assertEquals(Arrays.asList("left -0.8 0.0"), LOG);
    }

    @Test
    public void stickSimulationMovesAStickWithTheDpad() {
        CompatGame compat = Robolectric.buildActivity(CompatGame.class).setup().get();
        send(compat, Pads.key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT), Pads.key(1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        // DPAD_LEFT down first gives a full-left stick and is still handed on as key 21 for player
        // 1; the key up recenters the stick and is not logged, as CompatGame does not override key
        // up.
        assertEquals(Arrays.asList("stick -1.0 0.0", "down 21 1", "stick 0.0 0.0"), LOG);

        // right stick, D-pad keys not kept
        LOG.clear();
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        game.getControllerService().getStickSimService().startStickSim(new StickSimService.StickSimConfig(1, 0));
        // Device 2's hat y of -1 becomes the right stick's y, with no key callback.
        send(game, Pads.axes(2, MotionEvent.AXIS_HAT_Y, -1f));
        assertEquals(Arrays.asList("right 0.0 -1.0"), LOG);
    }

    @Test
    public void heldDirectionKeysRepeatOnlyWhenRegistered() {
        CompatGame compat = Robolectric.buildActivity(CompatGame.class).setup().get();
        send(compat, Pads.key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // changeTimeRepeat with repeat count 1 makes an Android auto-repeat; it is dropped, so
        // only the service's own timer produces repeats.
        KeyEvent androidRepeat = KeyEvent.changeTimeRepeat(Pads.key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT), 0, 1);
        send(compat, androidRepeat);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        send(compat, Pads.key(1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        // down at once, then after 400, 500 and 600 ms; Android's own repeat is not handed on
        assertEquals(4, LOG.stream().filter("down 22 1"::equals).count());

        LOG.clear();
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        send(game, Pads.key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        // The bare Game gets a single down in 650 ms, so nothing repeats for it.
        assertEquals(Arrays.asList("down 22"), LOG);

        // two pads at once: each repeats for its own player; one letting go leaves the other's
        LOG.clear();
        send(compat, Pads.key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP), Pads.key(2, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        send(compat, Pads.key(2, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // With a first repeat at 400 ms and one every 100 ms after that, player 1 holds 950 ms (0,
        // 400 … 900) for 7 downs, and player 2 holds 650 ms for 4.
        assertEquals(7, LOG.stream().filter("down 19 1"::equals).count());
        assertEquals(4, LOG.stream().filter("down 20 2"::equals).count());

        // a pad unplugged while it holds a direction (no key-up comes) repeats no more
        Pads.connect(2, "Pad 2");
        send(compat, Pads.key(2, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        shadowOf(Pads.inputManager()).removeInputDevice(2);
        // The test fetches the service's private deviceListener and reports the removal itself, as
        // the system would.
        InputManager.InputDeviceListener devices = ReflectionHelpers.getField(Controller.getControllerService(compat), "deviceListener");
        devices.onInputDeviceRemoved(2);
        LOG.clear();
        // LOG is cleared after the removal, so any down for player 2 in the next second would be a
        // leftover repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(LOG.contains("down 20 2"));
    }

    @Test
    public void triggersBecomeL2AndR2WhenEnabled() {
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        // With L2/R2 off, a full left trigger yields no key, as the log below shows.
        send(game, Pads.axes(1, MotionEvent.AXIS_LTRIGGER, 1f));
        ((IControllerInternalService) game.getControllerService()).setEnableL2R2(true);
        send(game, Pads.axes(1, MotionEvent.AXIS_LTRIGGER, 1f), Pads.axes(1, MotionEvent.AXIS_GAS, 0.9f));
        // Once setEnableL2R2(true) is called, LTRIGGER 1 gives 104 (BUTTON_L2) and GAS 0.9 gives
        // 105 (BUTTON_R2); this Game does not log key ups.
        assertEquals(Arrays.asList("down 104", "down 105"), LOG);
    }
}
