/*
 * NativeActivity for a Unity VR game that registers a ControllerService after setSDKMode(3) and
 * handles exit and cursor keys itself. SELECT or BACK, from either normal key dispatch or the
 * service's key-down callback, opens VRTipActivity for a result; the closeRequested flag allows
 * one tip at a time and is reset when that result returns, and an exit result finishes the
 * activity and kills the process. START toggles a cursor drawn from the drawable named "arrow".
 * The screen is kept on only while resumed.
 */
package com.brisato.lib.controller;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

public class ExVRUnityGameActivity extends NativeActivity implements
        OnKeyListener {
    protected static final String TAG = "BRISATO SDK";
    private ControllerService mControllerService;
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
        // The close request is started and the key goes no further, so BACK does not finish the
        // game before the tip confirms.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT || event.getKeyCode() == KeyEvent.KEYCODE_BACK){

            requestClose(event.getKeyCode());
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is reset for any result of the tip, a cancel included, so the next SELECT or
        // BACK can open it again.
        if(requestCode == ExitManager.REQUEST_EXIT){
            closeRequested = false;
        }
        if(requestCode == ExitManager.REQUEST_EXIT && resultCode == ExitManager.RESULT_EXIT){
            finish();
            // Ends the whole process, native code included, right after finish.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onControllerKeyDown(int playerOrder, int originKeyCode,
                                    ControllerKeyEvent keyEvent) {

        GlobalLog.d("ON CONTROLLER KEY DOWN: " + originKeyCode);
        // SELECT can arrive both here and in dispatchKeyEvent; while a tip is open the second
        // requestClose returns early.
        if(originKeyCode == KeyEvent.KEYCODE_BUTTON_SELECT){
            requestClose(originKeyCode);
        }else if(originKeyCode == KeyEvent.KEYCODE_BUTTON_START){
            if(mControllerService != null){
                // Each START key-down flips the cursor: created if hidden, hidden if shown.
                if(!mControllerService.getCursorService().isCursorShow()){
                    // getIdentifier returns 0 when no drawable named "arrow" exists in this
                    // package, which is why only positive ids are used.
                    int arrowId = getResources().getIdentifier("arrow", "drawable", getPackageName());
                    if(arrowId > 0){
                        mControllerService.getCursorService().createCursor(arrowId);
                    }else{
                        Log.e(TAG, "CANNOT FOUND RESOURCE");
                    }
                }else{
                    mControllerService.getCursorService().hideCursor();
                }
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
        mControllerService.setSDKMode(3);

        mControllerService.getStickSimService().startStickSim(new StickSimService.StickSimConfig(0, 1));
        mControllerService.getDpadService().startDpadMode(1);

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
            mControllerService = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mControllerService != null) {
            mControllerService.setEnable(false);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mControllerService != null) {
            mControllerService.setEnable(true);
        }
    }

    /**
     * Set by requestClose and cleared only in onActivityResult for REQUEST_EXIT.
     */
    private boolean closeRequested = false;
    /**
     * Starts the exit tip at most once at a time, and not at all when isSupportBrisatoControl is
     * false.
     */
    public void requestClose(int keyCode){
        GlobalLog.d("ex unity req close");
        if(!isSupportBrisatoControl){
            return;
        }
        if(closeRequested){
            return;
        }
        closeRequested = true;
        Intent intent = new Intent(ExVRUnityGameActivity.this, VRTipActivity.class);
        // Any language type other than 1 gives the English prompt.
        String textStr = (PackageChecker.getLanguageType(this) == 1) ? "再按一次确认退出" : "Press again to exit";
        intent.putExtra("textStr", textStr);
        // delay is put as a long, so it must be read back with a long getter under the same key.
        intent.putExtra("delay", 3000L);
        intent.putExtra("closeKey", keyCode);
        startActivityForResult(intent, ExitManager.REQUEST_EXIT);
    }

}
