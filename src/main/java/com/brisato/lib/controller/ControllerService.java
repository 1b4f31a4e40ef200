package com.brisato.lib.controller;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The controller service of one activity: it takes the activity's gamepad input, maps it to
 * controller keys and sticks with a player order per controller, and calls the listeners set on
 * it through its Handler.
 */
public interface ControllerService {

    interface OnControllerSeviceListener {
        /** Reports the result of register(). */
        void onControllerServiceReady(boolean isBind);
    }

    /** D-pad mode: 0 the D-pad alone gives direction keys, 1 the left stick gives them too. */
    interface DpadService {
        void startDpadMode(int mode);
    }

    /** Repeats held direction keys while they are held. */
    interface ContinusKeyService {
        void registerContinuesDirectionKey();
    }

    void register() throws ControllerServiceException;

    void register(Context context) throws ControllerServiceException;

    /**
     * Registers the service for the given context; with enable false input is handled only after
     * setEnable(true).
     */
    void register(Context context, boolean enable) throws ControllerServiceException;

    void unregister();

    boolean isServiceEnable();

    /** Switches input handling on or off without unregistering. */
    void setEnable(boolean enable);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    /** True when the input was a controller's and went to a listener (or the cursor). */
    boolean handleExternalInput(KeyEvent event);

    boolean handleExternalInput(MotionEvent event);

    boolean hasDeviceConnected();

    /** True when gamepads can be used: the driver app is installed, or the SDK mode is 2 (google). */
    boolean checkBrisatoInstall(Context context, boolean download);

    void setSDKMode(int mode);

    void setHandler(Handler handler);

    void setKeyListener(OnKeyListener listener);

    void setSimpleStickListener(OnSimpleStickListener listener);

    void setStickListener(OnStickListener listener);

    void setStateListener(OnStateListener listener);

    void setControllerServiceListener(OnControllerSeviceListener listener);

    void setAutoDriverCheck(boolean check);

    void setAutoGameGuide(boolean show);

    void setEnableFullScreenMode(boolean enable);

    /** Hides the system bars when full screen mode is on. */
    void handleFullScreenMode();

    void showGameGuide(boolean isShow);

    CursorService getCursorService();

    ExitManager getExitManager();

    StickSimService getStickSimService();

    DpadService getDpadService();

    ContinusKeyService getContinusKeyService();
}
