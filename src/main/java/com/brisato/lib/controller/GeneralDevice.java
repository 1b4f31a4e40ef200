/*
 * Describes a plain input device as a BTDevice, filling its fields from an InputDevice and an
 * optional DeviceInfo. A device without DeviceInfo counts as default and reports no cursor
 * support; with one, its source and key codes decide.
 */
package com.brisato.lib.controller;

import android.view.InputDevice;

import com.brisato.lib.BTDevice;
import com.brisato.lib.DeviceInfo;

public class GeneralDevice extends BTDevice {
    public GeneralDevice(InputDevice input, DeviceInfo deviceInfo) {
        // Without an input device there is no name or id, so nothing is set.
        if (input == null) {
            return;
        }

        deviceAddr = getGeneralDeviceId(input.getName(), input.getId());
        deviceName = input.getName();
        deviceType = 512;
        isExternal = false;
        isConnected = false;
        deviceId = input.getId();
        if (deviceInfo != null) {
            mDeviceInfo = deviceInfo;
            deviceSource = mDeviceInfo.getSource();
        }
    }

    public GeneralDevice(GeneralDevice other) {
        super(other);
        if (other.mDeviceInfo != null) {
            // The DeviceInfo reference is shared with other, not copied.
            mDeviceInfo = other.mDeviceInfo;
            deviceSource = other.getDeviceSource();
        }
    }

    /**
     * For name "Pad" and id 7 this returns "gen:Pad:7"; a null name gives "gen:null:7".
     */
    public static String getGeneralDeviceId(String deviceName, int deviceId) {
        return "gen:" + deviceName + ":" + deviceId;
    }

    public boolean isDefault() {
        return mDeviceInfo == null;
    }

    /**
     * False without DeviceInfo or a key code list; otherwise the key codes are scanned for the
     * value checked below.
     */
    public boolean isSupportCurosr() {
        if (mDeviceInfo == null) {
            return false;
        }

        int[] devKeyCodes = mDeviceInfo.getKeyCodes();
        if (devKeyCodes == null) {
            return false;
        }

        // 171 marks a device key that starts the cursor
        for (int keyCode : devKeyCodes) {
            if (keyCode == 171) {
                return true;
            }
        }

        return false;
    }
}
