package com.brisato.lib.driver;

/**
 * A controller driver supplied by the library caller. DriverLoader creates each class listed in
 * the app's brisato_libs.config through its constructor taking a
 * com.brisato.lib.external.IDeviceManager, and keeps those that are DeviceDrivers.
 */
public interface DeviceDriver {
}
