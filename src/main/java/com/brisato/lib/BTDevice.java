package com.brisato.lib;

import com.brisato.lib.controller.ControllerDevice;

/**
 * A controller device: its address, name, type, input device id and connection state, and the key
 * map entry (DeviceInfo) that describes its model.
 */
public class BTDevice implements ControllerDevice {
    protected String deviceAddr;
    protected String deviceName;
    protected int deviceType;
    protected int deviceId;
    protected int deviceSource;
    protected boolean isExternal;
    protected boolean isConnected;
    protected DeviceInfo mDeviceInfo;

    public BTDevice() {
    }

    /**
     * Copies the device's own fields; the model (mDeviceInfo and its source) is left to the
     * subclass.
     */
    public BTDevice(BTDevice other) {
        deviceAddr = other.deviceAddr;
        deviceName = other.deviceName;
        deviceType = other.deviceType;
        deviceId = other.deviceId;
        isExternal = other.isExternal;
        isConnected = other.isConnected;
    }

    public int getDeviceSource() {
        return deviceSource;
    }
}
