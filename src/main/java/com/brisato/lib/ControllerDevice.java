package com.brisato.lib;

import android.os.Bundle;

/**
 * A controller entry of the key map with the type of driver that serves it (4: driven through
 * the general Android input path).
 */
public class ControllerDevice extends DeviceInfo {
    protected int driverType;

    public ControllerDevice(String deviceName, int driverType, int source, int[] keyCodes) {
        super(deviceName, source, keyCodes);
        this.driverType = driverType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDriverType() {
        return driverType;
    }

    @Override
    public Bundle getSendBundle() {
        Bundle bundle = super.getSendBundle();
        bundle.putInt("driverType", driverType);
        return bundle;
    }
}
