/*
 * Base for controller events that keeps each property twice: in a field for quick reads and,
 * through the inherited setInt and setLong, under a string key so the event can be rebuilt from a
 * Bundle. The setters write both copies, the Bundle constructor reads the same keys back, and
 * subclasses supply getUnityMessage.
 */
package com.brisato.lib.controller;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.InputDevice;

public abstract class BaseEvent extends BundleBase {
    public static final int ACTION_ONCE = 255;
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int BRISATO_EVENT_DEVICE_ID = 0xFFFF;
    public static final int BRISATO_EVENT_META_DATA = 1 << 15;
    protected int playerOrder;
    protected int deviceId;
    protected long eventTime;
    protected int eventType;

    /**
     * Stamps the event with SystemClock.uptimeMillis, milliseconds since boot without deep sleep,
     * and stores it under its key too.
     */
    public BaseEvent() {
        setEventTime(SystemClock.uptimeMillis());
    }

    /**
     * Assigns the four fields directly instead of through the setters, so no setInt or setLong
     * call is made for them here.
     */
    public BaseEvent(BaseEvent source) {
        playerOrder = source.playerOrder;
        deviceId = source.deviceId;
        eventTime = source.eventTime;
        eventType = source.eventType;
    }

    public BaseEvent(int targetPlayerOrder) {
        this();
        setPlayerOrder(targetPlayerOrder);
    }

    public BaseEvent(int targetPlayOrder, int deviceId) {
        this();
        setPlayerOrder(targetPlayOrder);
        setDeviceId(deviceId);
    }

    /**
     * Keys must match the setters exactly, including "event_type"; a missing key reads as 0, and a
     * null bundle leaves every field at 0.
     */
    public BaseEvent(Bundle bundle) {
        super(bundle);
        if (bundle != null) {
            playerOrder = bundle.getInt("playerOrder");
            deviceId = bundle.getInt("deviceId");
            eventTime = bundle.getLong("eventTime");
            eventType = bundle.getInt("event_type");
        }
    }

    /**
     * Returns the id of the first attached input device whose name equals name, or -1 for a null
     * name, no devices or no match; TextUtils.equals also copes with a device reporting a null
     * name.
     */
    public static int getDeviceId(String name) {
        if (name == null) {
            return -1;
        }
        int[] deviceIds = InputDevice.getDeviceIds();
        if (deviceIds != null && deviceIds.length > 0) {
            for (int deviceId : deviceIds) {
                InputDevice device = InputDevice.getDevice(deviceId);
                if (device != null) {
                    if (TextUtils.equals(name, device.getName())) {
                        return deviceId;
                    }
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    public abstract String getUnityMessage();

    public int getDeviceId() {
        return deviceId;
    }

    public long getEventTime() {
        return eventTime;
    }

    public int getEventType() {
        return eventType;
    }

    public int getPlayerOrder() {
        return playerOrder;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
        setInt("deviceId", this.deviceId);
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
        setLong("eventTime", this.eventTime);
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
        setInt("event_type", this.eventType);
    }

    public void setPlayerOrder(int playerOrder) {
        this.playerOrder = playerOrder;
        setInt("playerOrder", this.playerOrder);
    }
}
