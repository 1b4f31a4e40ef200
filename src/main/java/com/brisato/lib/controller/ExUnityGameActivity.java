/*
 * NativeActivity for a Unity game that gives a ControllerService and its ExitManager first look at
 * input. Key events go to the service, then to the exit manager, and only then to the native
 * activity; activity results also go to the exit manager first. onCreate registers the service
 * with stick simulation and d-pad mode started, and pause and resume turn it off and on.
 */
package com.brisato.lib.controller;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class ExUnityGameActivity extends NativeActivity implements
        OnKeyListener {
    protected static final String TAG = "BRISATO SDK";
    private ControllerService mControllerService;
    private ExitManager exitManager;
    protected boolean isSupportBrisatoControl = true;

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
        GlobalLog.d("DISPATCH IN UNITY: " + event);
        if (mControllerService != null) {
            if (mControllerService.handleExternalInput(event)) {
                return true;
            }
        }
        // Reached only for keys the service did not consume; the exit manager gets the key code
        // and the action, so both down and up reach it.
        if (exitManager != null && exitManager.handleKeyEvent(event.getKeyCode(), event.getAction())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result the exit manager claims is not passed on to the Activity.
        if (exitManager != null && exitManager.handleActivityResult(requestCode, resultCode)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onControllerKeyDown(int playerOrder, int originKeyCode,
                                    ControllerKeyEvent keyEvent) {

        GlobalLog.d("ON CONTROLLER KEY DOWN: " + originKeyCode);
        if (exitManager != null) {
            // Controller key-downs delivered by the service take the same exit path as keys from
            // dispatchKeyEvent.
            if (exitManager.handleKeyEvent(originKeyCode, keyEvent.getAction())) {
                return;
            }
        }
    }

    @Override
    public void onControllerKeyUp(int playerOrder, int originKeyCode,
                                  ControllerKeyEvent keyEvent) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mControllerService = Controller.getControllerService(this);
        mControllerService.setKeyListener(this);

        exitManager = mControllerService.getExitManager();
        mControllerService.getStickSimService().startStickSim(new StickSimService.StickSimConfig(0, 1));
        mControllerService.getDpadService().startDpadMode(1);

        // The listener only logs whether binding succeeded; no other setup waits on it.
        mControllerService.setControllerServiceListener(new ControllerService.OnControllerSeviceListener(){

            @Override
            public void onControllerServiceReady(boolean isBind) {
                GlobalLog.d("EX  UNITY REG RESULT: " + isBind);
            }
        });

        try {
            mControllerService.register();
        } catch (ControllerServiceException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mControllerService != null) {
            mControllerService.unregister();
            // Cleared so the input and lifecycle methods skip the unregistered service.
            mControllerService = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mControllerService != null) {
            mControllerService.setEnable(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mControllerService != null) {
            mControllerService.setEnable(true);
        }
    }

}
