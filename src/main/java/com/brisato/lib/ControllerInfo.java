package com.brisato.lib;

import android.os.Bundle;

/**
 * Controller description received from the push service (the Bundle of DeviceInfo.getSendBundle()).
 */
public class ControllerInfo {
    public final String deviceName;
    public final int driverType;
    public final int source;
    public final int[] keyCodes;

    public ControllerInfo(Bundle bundle) {
        deviceName = bundle.getString("deviceName");
        driverType = bundle.getInt("driverType");
        source = bundle.getInt("source");
        keyCodes = bundle.getIntArray("keyCodes");
    }
}
