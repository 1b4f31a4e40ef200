/*
 * Builds gamepad input for controller tests. connect registers a device with the given id and
 * name, reporting gamepad and joystick sources, through Robolectric's InputManager shadow; key and
 * axes build events stamped with a device id and a gamepad or joystick source.
 */
package com.brisato.lib.controller;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;

/** Test helper: gamepads and the events they send. */
final class Pads {
    /**
     * Connected devices report both the gamepad and the joystick source.
     */
    static final int SOURCE = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;

    static InputManager inputManager() {
        return RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
    }

    static void connect(int id, String name) {
        shadowOf(inputManager()).addInputDevice(InputDeviceBuilder.newBuilder().setId(id).setName(name).setSources(SOURCE).build());
    }

    static KeyEvent key(int deviceId, int action, int keyCode) {
        // Times, repeat count, meta state, scan code and flags are all zero; only the device id
        // and the gamepad source tie the event to a pad.
        return new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    /** A joystick move with the given axis/value pairs. */
    static MotionEvent axes(int deviceId, float... axisValues) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // The varargs alternate axis id and value, so axes(1, MotionEvent.AXIS_X, 0.5f) sets
        // AXIS_X to 0.5 on device 1; an odd count throws ArrayIndexOutOfBoundsException on the
        // last pair.
        for (int i = 0; i < axisValues.length; i += 2) {
            coords[0].setAxisValue((int) axisValues[i], axisValues[i + 1]);
        }
        // One pointer and ACTION_MOVE from the joystick source, with all times zero.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }
}
