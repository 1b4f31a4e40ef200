/*
 * Checks the on-screen cursor that gamepad input drives: it appears as an ImageView added last to
 * the window's decor view, moves with the left stick, clicks the view beneath it on A, and is
 * shown or hidden by a chosen key or by START. The helpers find the cursor and its image, and
 * press sends a pad key down and up, then runs the main looper so posted work finishes before the
 * asserts. CLICKS is static and shared, so the test that reads it clears it first.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvora.pigCompose.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class ControllerCursorTest {
    /**
     * Filled by the Menu buttons' listeners with the name of each clicked button, in click order.
     */
    static final List<String> CLICKS = new ArrayList<>();

    /** A game screen with two buttons side by side. */
    public static class Menu extends ControllerActivityInternal {
        @Override
        protected void onCreate(Bundle b) {
            super.onCreate(b);
            LinearLayout row = new LinearLayout(this);
            for (String name : new String[]{"left", "right"}) {
                Button button = new Button(this);
                button.setOnClickListener(v -> CLICKS.add(name));
                // Width 0 with weight 1 splits the row evenly, so the left half of the screen is
                // the left button and the right half the right one.
                row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            setContentView(row);
        }
    }

    public static class CompatGame extends CompatControllerActivity {
    }

    public static class VRGame extends ExVRUnityGameActivity {
    }

    static ImageView cursor(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The cursor must be the decor view's last child; any other view there, or none, yields
        // null, which the tests read as no cursor shown.
        Object last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof ImageView ? (ImageView) last : null;
    }

    static int image(Activity activity) {
        // Reads, through Robolectric's shadow, the resource id the cursor's drawable was built
        // from; it throws when no cursor is shown.
        return shadowOf(cursor(activity).getDrawable()).getCreatedFromResId();
    }

    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(Pads.key(1, KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(Pads.key(1, KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stickMovesTheCursorAndConfirmClicksTheButtonUnderIt() {
        CLICKS.clear();
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The cursor starts over the right button, which is why the first A press clicks right.
        menu.startCursorMode(R.drawable.arrow);
        ImageView cursor = cursor(menu);
        assertEquals(R.drawable.arrow, image(menu));
        float startX = cursor.getX();

        press(menu, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("[right]", CLICKS.toString());

        assertTrue(menu.dispatchGenericMotionEvent(Pads.axes(1, MotionEvent.AXIS_X, -1f)));
        // Holding the stick fully left for 200 ms of looper time must move the cursor more than 60
        // px, far enough to reach the left button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        menu.dispatchGenericMotionEvent(Pads.axes(1, MotionEvent.AXIS_X, 0f));
        float movedX = cursor.getX();
        assertTrue(startX + " -> " + movedX, movedX < startX - 60);
        // With the stick back at 0, another 200 ms must leave the cursor exactly where it stopped,
        // so it only moves while the stick is off center.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(movedX, cursor.getX(), 0f);

        press(menu, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("[right, left]", CLICKS.toString());

        // Changing the arrow while the cursor is shown swaps its image at once.
        menu.setArrowResId(android.R.drawable.star_on);
        assertEquals(android.R.drawable.star_on, image(menu));
    }

    @Test
    public void cursorKeyOrStartShowsAndHidesTheCursor() {
        CompatGame compat = Robolectric.buildActivity(CompatGame.class).setup().get();
        // setCurosorKey keeps its spelling; L1 then toggles the cursor, first showing it with the
        // chosen image and then removing it from the decor view.
        compat.setCurosorKey(KeyEvent.KEYCODE_BUTTON_L1);
        compat.setCursorResId(android.R.drawable.star_on);
        press(compat, KeyEvent.KEYCODE_BUTTON_L1);
        assertEquals(android.R.drawable.star_on, image(compat));
        press(compat, KeyEvent.KEYCODE_BUTTON_L1);
        assertNull(cursor(compat));

        VRGame vr = Robolectric.buildActivity(VRGame.class).setup().get();
        // The VR activity needs no setup: START toggles the cursor with the default arrow, and the
        // service's cursor state agrees.
        press(vr, KeyEvent.KEYCODE_BUTTON_START);
        assertEquals(R.drawable.arrow, image(vr));
        assertTrue(Controller.getControllerService(vr).getCursorService().isCursorShow());
        press(vr, KeyEvent.KEYCODE_BUTTON_START);
        assertNull(cursor(vr));
    }
}
