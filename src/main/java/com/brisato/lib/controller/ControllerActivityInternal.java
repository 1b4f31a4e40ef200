/*
 * Base activity that owns a ControllerService for its lifetime and forwards lifecycle calls to it.
 * onCreate wires this activity in as key, simple stick, state and service listener, gives the
 * service a Handler, and registers only if the service is not already enabled; onStart, onResume,
 * onPause and onStop are passed through, and onDestroy unregisters. The listener callbacks are
 * empty here, so a subclass overrides the ones it needs. Input events reach the service before
 * normal dispatch.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

public class ControllerActivityInternal extends Activity implements OnKeyListener, OnSimpleStickListener, OnStateListener, ControllerService.OnControllerSeviceListener {

    protected ControllerService mControllerService;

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
        return super.dispatchKeyEvent(event);
    }

    public ControllerService getControllerService() {
        return mControllerService;
    }

    /**
     * 是否连接到VR摇杆手柄设备
     *
     * @return ture 有已经连接到VR尼比鲁摇杆设备
     */
    public boolean hasDeviceConnected() throws ControllerServiceException {
        // The field is null before onCreate and after onDestroy, which makes this throw instead of
        // returning false.
        if (mControllerService == null) {
            throw new ControllerServiceException("Controller Service is not connected to driver, please install your driver first and wait for connection build");
        }
        return mControllerService.hasDeviceConnected();
    }

    public boolean isControllerServiceEnable() {
        // False both when there is no service and when it exists but is not enabled.
        return (mControllerService != null && mControllerService.isServiceEnable());
    }

    @Override
    public void onBluetoothStateChanged(int state) {

    }

    @Override
    public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent keyEvent) {

    }

    @Override
    public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent keyEvent) {

    }

    @Override
    public void onControllerServiceReady(boolean isBind) {

    }

    @Override
    public void onControllerStateChanged(int playerOrder, int isConnected, ControllerDevice currentDev) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mControllerService = Controller.getControllerService(this);

        mControllerService.setKeyListener(this);
        mControllerService.setSimpleStickListener(this);
        mControllerService.setStateListener(this);
        mControllerService.setControllerServiceListener(this);
        // new Handler() binds to the Looper of the calling thread, here the main thread since
        // onCreate runs on it.
        mControllerService.setHandler(new Handler());

        if (mControllerService != null && !mControllerService.isServiceEnable()) {
            //如果当前尚未连接到控制器服务则进行连接
            try {
                mControllerService.register();
            } catch (ControllerServiceException e) {
                e.printStackTrace();
            }
        }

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
    public void onLeftStickChanged(int playerOrder, float x, float y) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mControllerService != null) {
            mControllerService.onPause();
            // Keep-screen-on is cleared on every pause while a service exists, so it is only in
            // force while the activity is resumed.
            setScreenOnMode(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mControllerService != null) {
            mControllerService.onResume();
            mControllerService.handleFullScreenMode();
            // The screen is kept on only when a controller is connected at resume time; a
            // controller that connects later does not set it here.
            if (mControllerService.hasDeviceConnected()) {
                setScreenOnMode(true);
            }
        }
    }

    @Override
    public void onRightStickChanged(int playerOrder, float x, float y) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mControllerService != null) {
            mControllerService.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mControllerService != null) {
            mControllerService.onStop();
        }
    }

    public void setArrowResId(int resId) {
        // Does nothing until the service and its cursor service exist.
        if (mControllerService != null && mControllerService.getCursorService() != null) {
            mControllerService.getCursorService().setCursorResource(resId);
        }
    }

    /**
     * @see WindowManager.LayoutParams#FLAG_KEEP_SCREEN_ON
     */
    protected void setScreenOnMode(boolean isScreenOn) {
        if (isScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // setFlags with the same value as mask sets only FLAG_KEEP_SCREEN_ON and leaves the
            // other window flags as they are.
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

    /**
     * 在应用中开启鼠标模式，即游戏模式下也可以激活鼠标
     *
     * @param arrowResId 鼠标资源文件id
     */
    public void startCursorMode(int arrowResId) {
        // Unlike setArrowResId, which only passes an image to setCursorResource, this calls
        // createCursor with the given image id.
        if (mControllerService != null && mControllerService.getCursorService() != null) {
            mControllerService.getCursorService().createCursor(arrowResId);
        }
    }
}
