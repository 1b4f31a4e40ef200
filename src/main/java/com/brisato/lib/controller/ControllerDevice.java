package com.brisato.lib.controller;

/**
 * A controller device whose connection state changes are reported to an OnStateListener; the
 * devices are BTDevice objects (GeneralDevice for gamepads read through Android input).
 */
public interface ControllerDevice {
}
