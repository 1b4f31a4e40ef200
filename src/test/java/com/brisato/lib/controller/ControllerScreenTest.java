/*
 * Checks the window handling of the controller activities: they hide the navigation and status
 * bars unless full screen mode is off, and they keep the screen on from resume to pause.
 * barsHidden needs both flags set, and screenOn tests FLAG_KEEP_SCREEN_ON in the window
 * attributes.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.brisato.lib.utils.BrisatoConfig;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class ControllerScreenTest {
    public static class Game extends ControllerActivityInternal {
    }

    public static class GeneralGame extends GeneralControllerActivity {
    }

    public static class CompatGame extends CompatControllerActivity {
    }

    public static class VRGame extends ExVRUnityGameActivity {
    }

    static boolean barsHidden(Activity activity) {
        int hide = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & hide) == hide;
    }

    static boolean screenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void resumeHidesTheBarsAndKeepsTheScreenOnWhileAGamepadIsThere() {
        Game alone = Robolectric.buildActivity(Game.class).setup().get();
        assertTrue(barsHidden(alone));
        // With no pad connected, the bare Game does not keep the screen on; after Pads.connect,
        // the next Game does until it pauses.
        assertFalse(screenOn(alone));

        Pads.connect(2, "Pad");
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
        assertTrue(screenOn(controller.get()));
        controller.pause();
        assertFalse(screenOn(controller.get()));
    }

    @Test
    public void fullScreenModeOffLeavesTheBars() {
        // fullScreenMode lives on the shared BrisatoConfig singleton, so the finally block turns
        // it back on for later tests.
        BrisatoConfig.getInstance().fullScreenMode = false;
        try {
            assertFalse(barsHidden(Robolectric.buildActivity(Game.class).setup().get()));
            // the VR tip turns full screen mode on for itself
            assertTrue(barsHidden(Robolectric.buildActivity(VRTipActivity.class).setup().get()));
        } finally {
            BrisatoConfig.getInstance().fullScreenMode = true;
        }
        // Built with create only, so no resume has hidden the bars yet; a service made by hand
        // with full screen handling turned off must leave them when told to handle full screen
        // mode.
        Game game = Robolectric.buildActivity(Game.class).create().get();
        ControllerServiceImpl page = new ControllerServiceImpl(false, false, game);
        page.enableManageFullScreenMode(false);
        page.handleFullScreenMode();
        assertFalse(barsHidden(game));
    }

    @Test
    public void screenStaysOnFromResumeToPause() {
        // Unlike the bare Game above, each of these classes keeps the screen on after setup
        // without this test connecting a pad, and clears the flag on pause.
        for (Class<? extends Activity> cls : Arrays.asList(GeneralGame.class, CompatGame.class, VRGame.class, VRTipActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
            assertTrue(cls.getSimpleName(), screenOn(controller.get()));
            controller.pause();
            assertFalse(cls.getSimpleName(), screenOn(controller.get()));
        }
    }
}
