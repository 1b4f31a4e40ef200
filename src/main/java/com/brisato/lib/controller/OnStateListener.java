package com.brisato.lib.controller;

/**
 * Receives Bluetooth adapter states (BluetoothAdapter.STATE_*) and controller connections
 * (isConnected 1) and disconnections (0).
 */
public interface OnStateListener {
    void onBluetoothStateChanged(int state);

    void onControllerStateChanged(int playerOrder, int isConnected, ControllerDevice device);
}
