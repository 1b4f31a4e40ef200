/*
 * Activity that sets up a ControllerService after setSDKMode(2) together with its cursor service
 * and ExitManager, checks the install with prompting allowed, and registers only when that check
 * passes. Key events go to the service, then the exit manager, then normal dispatch, and activity
 * results go to the exit manager first. Full-screen mode is applied once the service reports a
 * successful bind and again on every resume; pause and resume also toggle the service and
 * keep-screen-on.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

public class GeneralControllerActivity extends Activity {
    protected ControllerService mControllerService;
    protected CursorService mCursorService;
    /**
     * -1 until setArrowResId is called.
     */
    protected int mArrowId = -1;
    protected int mMouseStartKey = KeyEvent.KEYCODE_BUTTON_START;

    private ExitManager exitManager;

    private void initControllerService() {
        mControllerService = Controller.getControllerService(this);
        mControllerService.setSDKMode(2);
        mCursorService = mControllerService.getCursorService();

        exitManager = mControllerService.getExitManager();

        if (mControllerService != null) {
            // checkBrisatoInstall with true may prompt the user; registration is skipped when it
            // returns false.
            if (mControllerService.checkBrisatoInstall(this, true)) {
                // auto register
                initBrisatoService();
            }
        }

        // Set after register: the ready callback is posted through the service's Handler, so it
        // still reaches this listener.
        mControllerService.setControllerServiceListener(new ControllerService.OnControllerSeviceListener() {
            @Override
            public void onControllerServiceReady(boolean isBind) {
                // Full-screen handling waits for a successful bind; a failed bind leaves the
                // window as it is.
                if (isBind) {
                    mControllerService.handleFullScreenMode();
                }
            }
        });
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        if (mControllerService != null) {
            if (mControllerService.handleExternalInput(ev)) {
                return true;
            }
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mControllerService != null) {
            if (mControllerService.handleExternalInput(event)) {
                return true;
            }
        }
        if (exitManager != null) {
            // Reached only for keys the service did not consume; the exit manager sees both
            // key-down and key-up, with the action passed along.
            if (exitManager.handleKeyEvent(event.getKeyCode(), event.getAction())) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 是否连接到VR摇杆手柄设备
     *
     * @return ture 有已经连接到VR尼比鲁摇杆设备
     */
    public boolean hasDeviceConnected() throws ControllerServiceException {
        // Null before initialisation and after onDestroy, so this throws rather than returning
        // false.
        if (mControllerService == null) {
            throw new ControllerServiceException("Controller Service is not connected to driver, please install your driver first and wait for connection build");
        }
        return mControllerService.hasDeviceConnected();
    }

    protected void initBrisatoService() {
        try {
            // A failed register is printed and ignored; the activity keeps running without a
            // registered service.
            mControllerService.register(this, true);
        } catch (ControllerServiceException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (exitManager != null && exitManager.handleActivityResult(requestCode, resultCode)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initControllerService();
    }

    /**
     * Calls Activity.onCreate directly, skipping this class's onCreate override, then runs the
     * same initControllerService; calling both would set the service up twice.
     */
    public void onCreateInVRMode(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initControllerService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mControllerService != null) {
            mControllerService.unregister();
            mControllerService = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mControllerService != null) {
            mControllerService.setEnable(false);
        }
        setScreenOnMode(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keep-screen-on is set before the service is checked, so it applies even when there is no
        // service.
        setScreenOnMode(true);
        if (mControllerService != null) {
            mControllerService.setEnable(true);
            mControllerService.handleFullScreenMode();
        }
    }

    public void setArrowResId(int resId) {
        mArrowId = resId;
        // The id is stored even when there is no cursor service yet, but it is only applied to a
        // cursor service that already exists.
        if (mCursorService != null) {
            mCursorService.setCursorResource(mArrowId);
        }
    }

    /**
     * @see WindowManager.LayoutParams#FLAG_KEEP_SCREEN_ON
     */
    protected void setScreenOnMode(boolean isScreenOn) {
        if (isScreenOn) {
            // setFlags with the flag as both value and mask changes only that bit.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * 显示或隐藏游戏帮助视图
     *
     * @param isShow 是否显示，如果为true则显示游戏帮助窗口，false则隐藏游戏帮助窗口
     */
    public void showGameGuide(boolean isShow) {
        if (mControllerService == null) {
            return;
        }
        mControllerService.showGameGuide(isShow);
    }
}
