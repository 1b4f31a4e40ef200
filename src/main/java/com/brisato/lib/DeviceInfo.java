package com.brisato.lib;

import android.os.Bundle;

/**
 * A controller model as described by the key map: its name, input source and the key codes it has.
 */
public class DeviceInfo {
    protected String deviceName;
    protected int source;
    protected int[] keyCodes;

    public DeviceInfo(String deviceName, int source, int[] keyCodes) {
        this.deviceName = deviceName;
        this.source = source;
        this.keyCodes = keyCodes;
    }

    public int getSource() {
        return source;
    }

    public int[] getKeyCodes() {
        return keyCodes;
    }

    /** The form handed to client apps (command 19), read back by ControllerInfo. */
    public Bundle getSendBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("deviceName", deviceName);
        bundle.putInt("source", source);
        bundle.putIntArray("keyCodes", keyCodes);
        return bundle;
    }
}
