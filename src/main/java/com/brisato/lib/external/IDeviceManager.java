package com.brisato.lib.external;

/**
 * What a driver is handed when DriverLoader creates it: the loader that manages the devices.
 */
public interface IDeviceManager {
}
