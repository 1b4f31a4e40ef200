/*
 * Activity that routes all key and motion input through a ControllerService first and lets one
 * chosen controller key toggle an on-screen cursor. onCreate configures the service and registers
 * it; onResume repeats that setup when the service is not enabled and the install check passes,
 * then enables it and keeps the screen on; onPause disables it and lets the screen sleep;
 * onDestroy unregisters it.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

public class CompatControllerActivity extends Activity implements OnKeyListener, OnStickListener {

    protected ControllerService mControllerService;
    protected int mCursorKey;

    /**
     * Runs only when there is no service or it is not enabled; a failed register is printed and
     * ignored, leaving the configured but unregistered service in the field.
     */
    private void initBrisatoService() {
        if (mControllerService == null || (mControllerService != null && !mControllerService.isServiceEnable())) {
            mControllerService = Controller.getControllerService(this);
            mControllerService.setKeyListener(this);
            mControllerService.setStickListener(this);

            mControllerService.getContinusKeyService().registerContinuesDirectionKey();
            mControllerService.getStickSimService().startStickSim();
            mControllerService.setAutoDriverCheck(false);
            mControllerService.setAutoGameGuide(true);
            try {
                mControllerService.register();
            } catch (ControllerServiceException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // The service sees each event first; only events it does not consume reach normal Activity
        // dispatch.
        if (mControllerService != null && mControllerService.handleExternalInput(ev)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mControllerService != null && mControllerService.handleExternalInput(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onControllerKeyDown(int playerOrder, int originKeyCode, ControllerKeyEvent keyEvent) {
        if (mControllerService != null) {
            // mCursorKey is 0 until setCurosorKey is called; each matching key-down flips the
            // cursor between shown and hidden.
            if (originKeyCode == mCursorKey) {
                CursorService cursorService = mControllerService.getCursorService();
                if (cursorService.isCursorShow()) {
                    cursorService.hideCursor();
                } else {
                    cursorService.createCursor();
                }
            }
        }
    }

    @Override
    public void onControllerKeyUp(int playerOrder, int originKeyCode, ControllerKeyEvent keyEvent) {

    }

    @Override
    public void onControllerStickEvent(int playerOrder, StickEvent stickEvent) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initBrisatoService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mControllerService != null) {
            mControllerService.unregister();
            // Cleared so the null checks in the other callbacks skip the unregistered service.
            mControllerService = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mControllerService != null) {
            mControllerService.setEnable(false);
        }
        // Keep-screen-on is dropped on every pause and set again in onResume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mControllerService == null || (mControllerService != null && !mControllerService.isServiceEnable())) {
            // Passes false to the install check; initBrisatoService runs only when it returns
            // true.
            if (mControllerService.checkBrisatoInstall(this, false)) {
                initBrisatoService();
            }
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mControllerService != null) {
            mControllerService.setEnable(true);
        }
    }

    public void setCurosorKey(int keyCode) {
        this.mCursorKey = keyCode;
    }

    /**
     * Has no effect until onCreate has created the service.
     */
    public void setCursorResId(int resId) {
        if (mControllerService != null) {
            mControllerService.getCursorService().setCursorResource(resId);
        }
    }
}
