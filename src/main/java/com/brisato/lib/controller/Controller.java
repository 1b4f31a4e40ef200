package com.brisato.lib.controller;

import android.content.Context;

import java.util.HashMap;

/**
 * Entry point of the controller SDK: one ControllerService per context (an activity), kept until
 * the service is unregistered.
 */
public class Controller {
    /** Services by context.toString(); also the lock for lookups and inserts. */
    protected static final HashMap<String, ControllerService> mControllerServiceMap = new HashMap<String, ControllerService>();

    public static ControllerService getControllerService(Context context) {
        return InternalController.getControllerService(context);
    }
}
