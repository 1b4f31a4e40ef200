/*
 * Checks the event classes that carry input as Bundle data: MotionEvents rebuilt from touch
 * ratios, the Unity message strings of mouse and gesture events, a gesture's packet bytes, and
 * device lookup by name. Most cases build an event, rebuild it from its data field and then
 * compare, so what survives that round trip is what gets checked.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.*;

import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.brisato.lib.DeviceInfo;
import com.brisato.lib.spec.GestureEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ControllerEventsTest {

    @Test
    public void touchEventRebuildsAMotionEventFromRatiosAndItsBundle() {
        // Coordinates are ratios of the screen size given last: 0.5 × 1920 = 960 and 0.25 × 1080 =
        // 270.
        TouchEvent touch = new TouchEvent(1, TouchEvent.ACTION_DOWN, 0, new int[]{0}, new float[]{0.5f}, new float[]{0.25f}, 1920, 1080);
        MotionEvent down = new TouchEvent(touch.data).getMotionEvent();
        assertEquals(MotionEvent.ACTION_DOWN, down.getAction());
        assertEquals(960f, down.getX(), 0.01f);
        assertEquals(270f, down.getY(), 0.01f);
        assertEquals(InputDevice.SOURCE_TOUCHSCREEN, down.getSource());

        // the second finger (id 1, index 1) lifting is a pointer up
        TouchEvent second = new TouchEvent(1, TouchEvent.ACTION_UP, 1, new int[]{0, 1}, new float[]{0.1f, 0.9f}, new float[]{0.5f, 0.5f}, 1000, 500);
        // With the acting pointer at index 1 of two, ACTION_UP becomes ACTION_POINTER_UP, and that
        // pointer's x is 0.9 × 1000 = 900.
        MotionEvent up = second.getMotionEvent();
        assertEquals(MotionEvent.ACTION_POINTER_UP, up.getActionMasked());
        assertEquals(1, up.getActionIndex());
        assertEquals(900f, up.getX(1), 0.01f);
        // The leading 1 passed to the constructor comes back as the player order after the round
        // trip through data.
        assertEquals(1, new TouchEvent(second.data).getPlayerOrder());

        // the second finger going down is a pointer down, and below SDK 14 pointers keep their ids
        MotionEvent pointerDown = new TouchEvent(1, TouchEvent.ACTION_DOWN, 1, new int[]{0, 1}, new float[]{0.1f, 0.9f}, new float[]{0.5f, 0.5f}, 1000, 500).getMotionEvent();
        assertEquals(MotionEvent.ACTION_POINTER_DOWN, pointerDown.getActionMasked());
        assertEquals(1, pointerDown.getActionIndex());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced down by reflection to reach the older-platform branch; the finally
        // block restores it because the static field would otherwise affect later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
        try {
            MotionEvent oldUp = new TouchEvent(second.data).getMotionEvent();
            assertEquals(MotionEvent.ACTION_POINTER_UP, oldUp.getActionMasked());
            assertEquals(1, oldUp.getActionIndex());
            assertEquals(1, oldUp.getPointerId(1));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void mouseAndGestureEventsRoundTripAndTellUnity() {
        MouseEvent mouse = new MouseEvent(new MouseEvent(2, MouseEvent.ACTION_HOVER_MOVE, 0.5f, 0.25f).data);
        assertEquals(MouseEvent.ACTION_HOVER_MOVE, mouse.getAction());
        // The message holds both coordinates printed with six decimals, followed by the player
        // order, 2.
        assertEquals("0.500000 0.250000 2", mouse.getUnityMessage());

        GestureEvent gesture = new GestureEvent(new GestureEvent(GestureEvent.GESTURE_SLIP_LEFT, 3, 9).data);
        assertEquals("SLIP LEFT", gesture.getGestureDesc());
        assertEquals("301 3", gesture.getUnityMessage());
        assertEquals(9, gesture.getDeviceId());
        assertEquals(101, gesture.getEventType());
        byte[] packet = gesture.getSendBytes();
        // The packet is 101 bytes long; only its first eight are pinned here.
        assertEquals(101, packet.length);
        assertEquals("[-1, -1, 3, 0, 0, 1, 45, 0]", Arrays.toString(Arrays.copyOf(packet, 8)));

        // A gesture built from an empty Bundle still works: its description falls back to UNKNOWN
        // and toString reports it as not valid.
        GestureEvent empty = new GestureEvent(new Bundle());
        assertEquals("UNKNOWN", empty.getGestureDesc());
        assertTrue(empty.toString().contains("isValid=false"));
    }

    @Test
    public void devicesAreFoundByNameAndKnowTheirCursorKey() {
        // Registers input device 4 under the name "Pad X" so that BaseEvent can find it; unknown
        // and null names both give -1.
        Pads.connect(4, "Pad X");
        assertEquals(4, BaseEvent.getDeviceId("Pad X"));
        assertEquals(-1, BaseEvent.getDeviceId("Pad Y"));
        assertEquals(-1, BaseEvent.getDeviceId(null));

        InputDevice input = InputDevice.getDevice(4);
        // The int array in DeviceInfo decides cursor support here: this two-key array gives
        // support, and the one-key array below does not.
        GeneralDevice withCursor = new GeneralDevice(input, new DeviceInfo("Pad X", Pads.SOURCE, new int[]{96, 171}));
        // The general id joins gen, the device name and the device id with colons.
        assertEquals("gen:Pad X:4", GeneralDevice.getGeneralDeviceId(input.getName(), input.getId()));
        assertTrue(new GeneralDevice(withCursor).isSupportCurosr());
        assertEquals(Pads.SOURCE, withCursor.getDeviceSource());
        assertFalse(new GeneralDevice(input, new DeviceInfo("Pad X", Pads.SOURCE, new int[]{96})).isSupportCurosr());
        // A device without DeviceInfo counts as default.
        assertTrue(new GeneralDevice(input, null).isDefault());
    }
}
