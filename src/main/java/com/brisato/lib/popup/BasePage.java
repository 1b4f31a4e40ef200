package com.brisato.lib.popup;

import android.view.KeyEvent;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.utils.BrisatoRecomdService;

/**
 * A page InfoActivity shows: it builds its views in show() and gets the activity's keys, controller
 * keys and touches.
 */
public interface BasePage {
    void setControllerService(ControllerService controllerService);

    void setRecomdService(BrisatoRecomdService recomdService);

    void show();

    /** A key the controller service did not consume; true when the page used it. */
    boolean handleKeyEvent(KeyEvent event);

    /** A controller key down; true when the page used it. */
    boolean handleControllerKey(ControllerKeyEvent event);

    /** Called on a touch of the activity; pages that close on a touch close here. */
    boolean handleTouch();

    void releaseBitmap();
}
