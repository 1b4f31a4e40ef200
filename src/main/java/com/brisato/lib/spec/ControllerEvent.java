package com.brisato.lib.spec;

import android.os.Bundle;

import com.brisato.lib.controller.BaseEvent;

/**
 * A controller event named by an identify code (for example a GestureEvent's GESTURE_* code). An
 * event rebuilt from a Bundle is valid only when the bundle carries an identify code.
 */
public abstract class ControllerEvent extends BaseEvent {
    protected int identify;
    protected boolean isValid;

    public ControllerEvent(Bundle bundle) {
        super(bundle);
        // Without an "identify" key the event is invalid and identify reads -1, so check isValid
        // before trusting identify.
        isValid = bundle != null && bundle.containsKey("identify");
        identify = isValid ? bundle.getInt("identify") : -1;
    }

    public ControllerEvent(int identify, int playerOrder, int deviceId) {
        super(playerOrder, deviceId);
        this.identify = identify;
        // Written under the same key the Bundle constructor reads, so an event rebuilt from this
        // bundle is valid with this code.
        setInt("identify", identify);
        isValid = true;
    }
}
