/*
 * Checks how ControllerService routes gamepad input into the controller activities' callbacks,
 * each tagged with a player order. The activity subclasses append their callbacks to the static
 * LOG, which is cleared before each test and between loop rounds, so the entry order shows the
 * call order. The first test follows one service through its life: ready after setup, taking only
 * pad input, refusing input while paused, disabled and replaced after destroy. The second test
 * runs the same pad input through each of the five activity classes.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class ControllerInputTest {
    static final List<String> LOG = new ArrayList<>();

    public static class Game extends ControllerActivityInternal {
        @Override public void onControllerServiceReady(boolean isBind) { LOG.add("ready " + isBind); }
        @Override public void onControllerStateChanged(int order, int connected, ControllerDevice dev) { LOG.add("state " + order + " " + connected); }
        @Override public void onControllerKeyDown(int order, int key, ControllerKeyEvent e) { LOG.add("down " + order + " " + key); }
        @Override public void onControllerKeyUp(int order, int key, ControllerKeyEvent e) { LOG.add("up " + order + " " + key); }
        @Override public void onLeftStickChanged(int order, float x, float y) { LOG.add("left " + order + " " + x + " " + y); }
        @Override public void onRightStickChanged(int order, float x, float y) { LOG.add("right " + order + " " + x + " " + y); }
    }

    public static class GeneralGame extends GeneralControllerActivity implements OnKeyListener {
        /**
         * The key listener is set after super.onCreate, and the test expects its
         * onControllerKeyDown to log the pad key.
         */
        @Override protected void onCreate(Bundle b) { super.onCreate(b); mControllerService.setKeyListener(this); }
        @Override public void onControllerKeyDown(int order, int key, ControllerKeyEvent e) { LOG.add("down " + order + " " + key); }
        @Override public void onControllerKeyUp(int order, int key, ControllerKeyEvent e) { }
    }

    public static class CompatGame extends CompatControllerActivity {
        @Override public void onControllerKeyDown(int order, int key, ControllerKeyEvent e) { LOG.add("down " + order + " " + key); }
        @Override public void onControllerStickEvent(int order, StickEvent e) { LOG.add("stick " + order + " " + e.leftX + " " + e.rightY); }
    }

    public static class NativeGame extends NativeControllerActivity {
        @Override public void onControllerKeyDown(int order, int key, ControllerKeyEvent e) { LOG.add("down " + order + " " + key); }
        @Override public void onLeftStickChanged(int order, float x, float y) { LOG.add("left " + order + " " + x + " " + y); }
    }

    public static class UnityGame extends ExUnityGameActivity {
        @Override public void onControllerKeyDown(int order, int key, ControllerKeyEvent e) { LOG.add("down " + order + " " + key); }
    }

    public static class VRGame extends ExVRUnityGameActivity {
        @Override public void onControllerKeyDown(int order, int key, ControllerKeyEvent e) { LOG.add("down " + order + " " + key); }
    }

    @Before
    public void clear() {
        LOG.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gamepadInputReachesTheGameWithItsPlayerOrder() {
        // Because the pad is connected before setup, the service finds it at start, so "state 1 1"
        // for player 1 is logged before "ready true".
        Pads.connect(5, "Pad A");
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
        Game game = controller.get();
        ControllerService service = game.getControllerService();
        assertSame(service, Controller.getControllerService(game));
        idle();
        assertEquals(Arrays.asList("state 1 1", "ready true"), LOG);
        assertTrue(service.hasDeviceConnected());

        assertTrue(game.dispatchKeyEvent(Pads.key(5, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        // Device 7 was not connected here, yet its key is consumed: it appears as player 2, with a
        // state change logged before its key up 97 (BUTTON_B).
        assertTrue(game.dispatchKeyEvent(Pads.key(7, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B)));
        // One motion event carries X, Y and RZ: X 0.5 and Y -1 go to the left stick, and RZ 1
        // becomes the right stick's y, with x 0.0 since no Z is given; 96 is BUTTON_A.
        assertTrue(game.dispatchGenericMotionEvent(Pads.axes(5, MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -1f, MotionEvent.AXIS_RZ, 1f)));
        idle();
        assertEquals(Arrays.asList("state 1 1", "ready true", "down 1 96", "state 2 1", "up 2 97", "left 1 0.5 -1.0", "right 1 0.0 1.0"), LOG);

        // keyboard keys and touches are not the service's
        assertFalse(service.handleExternalInput(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0);
        touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        assertFalse(service.handleExternalInput(touch));

        // While paused, the service refuses even pad input, and resume turns it back on.
        controller.pause();
        assertFalse(service.handleExternalInput(Pads.key(5, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        controller.resume();
        assertTrue(service.handleExternalInput(Pads.key(5, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));

        // Removing the device from the shadow input manager is enough for hasDeviceConnected to
        // turn false.
        shadowOf(Pads.inputManager()).removeInputDevice(5);
        assertFalse(service.hasDeviceConnected());
        // After destroy, the old service is disabled and Controller hands out a different instance
        // for the same activity.
        controller.pause().stop().destroy();
        assertFalse(service.isServiceEnable());
        assertNotSame(service, Controller.getControllerService(game));
    }

    @Test
    public void everyControllerActivityTakesGamepadKeysAndSticks() {
        Pads.connect(3, "Pad");
        for (Class<? extends Activity> cls : Arrays.asList(GeneralGame.class, CompatGame.class, NativeGame.class, UnityGame.class, VRGame.class)) {
            LOG.clear();
            Activity game = Robolectric.buildActivity(cls).setup().get();
            ControllerService service = Controller.getControllerService(game);
            assertTrue(cls.getSimpleName(), service.isServiceEnable());
            assertTrue(game.dispatchKeyEvent(Pads.key(3, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y)));
            // The same key code, built with no pad device, is not taken, so the device that sent
            // an event decides whether the service handles it.
            assertFalse(service.handleExternalInput(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y)));
            game.dispatchGenericMotionEvent(Pads.axes(3, MotionEvent.AXIS_X, 0.25f, MotionEvent.AXIS_RZ, -0.5f));
            idle();
            // 100 is BUTTON_Y, which every class must log first, as player 1.
            assertEquals(cls.getSimpleName(), "down 1 100", LOG.get(0));
            // RZ -0.5 shows up as the stick event's rightY, as in the first test.
            if (cls == CompatGame.class) assertEquals("stick 1 0.25 -0.5", LOG.get(1));
            if (cls == NativeGame.class) assertEquals("left 1 0.25 0.0", LOG.get(1));
        }
    }
}
