package com.brisato.lib.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A cursor image over the activity, moved by the stick and clicking with the confirm key where
 * its top left corner points.
 */
public class CursorService {
    /** Move step in pixels per tick at full stick. */
    private static final float SPEED = 12f;
    /**
     * 16 ms is about 60 ticks a second, so a full stick moves the cursor roughly 12 × 62.5 = 750
     * pixels a second.
     */
    private static final int TICK_MS = 16;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView cursorView;
    private int resId;
    private float x, y, speedX, speedY;

    private final Runnable mover = new Runnable() {
        @Override
        public void run() {
            if (cursorView == null) {
                return;
            }
            View parent = (View) cursorView.getParent();
            // Clamped to 0..width-1 so the top left corner, the point click() taps, stays inside
            // the parent; with width 1920, x stays within 0 to 1919.
            x = Math.max(0, Math.min(parent.getWidth() - 1, x + speedX * SPEED));
            y = Math.max(0, Math.min(parent.getHeight() - 1, y + speedY * SPEED));
            cursorView.setX(x);
            cursorView.setY(y);
            // Reposts itself until move() removes it, so at most one mover is ever pending.
            handler.postDelayed(this, TICK_MS);
        }
    };

    CursorService(Activity activity) {
        this.activity = activity;
    }

    /** Shows the cursor with the image last set, or the drawable "arrow". */
    public void createCursor() {
        createCursor(resId > 0 ? resId : activity.getResources().getIdentifier("arrow", "drawable", activity.getPackageName()));
    }

    /** Shows the cursor with the given image, in the middle of the window. */
    public void createCursor(int resId) {
        this.resId = resId;
        if (cursorView == null) {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            cursorView = new ImageView(activity);
            decor.addView(cursorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            // Before the decor's first layout its size is 0, and the cursor then starts in the top
            // left corner.
            x = decor.getWidth() / 2f;
            y = decor.getHeight() / 2f;
            cursorView.setX(x);
            cursorView.setY(y);
        }
        cursorView.setImageResource(resId);
    }

    public void hideCursor() {
        // Stops the mover first so it does not repost itself after the view is gone.
        move(0, 0);
        if (cursorView != null) {
            ((ViewGroup) cursorView.getParent()).removeView(cursorView);
            cursorView = null;
        }
    }

    public boolean isCursorShow() {
        return cursorView != null;
    }

    public void setCursorResource(int resId) {
        this.resId = resId;
        if (cursorView != null) {
            cursorView.setImageResource(resId);
        }
    }

    /** Keeps the cursor moving with the stick position (-1 to 1 each) until it is back at 0. */
    void move(float stickX, float stickY) {
        speedX = stickX;
        speedY = stickY;
        // Removing before posting keeps repeated calls from running two movers, which would double
        // the speed.
        handler.removeCallbacks(mover);
        if (stickX != 0 || stickY != 0) {
            handler.post(mover);
        }
    }

    /** Taps the activity at the cursor: a touch down and up there. */
    void click() {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        // Both events share the down time; the up is stamped 50 ms later so the pair reads as one
        // short tap.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        activity.dispatchTouchEvent(down);
        activity.dispatchTouchEvent(up);
        // The events go back to the pool only after dispatch has returned; they must not be used
        // afterwards.
        down.recycle();
        up.recycle();
    }
}
