package com.brisato.lib.controller;

/**
 * Both sticks of one controller, each axis from -1 to 1 (y grows downwards).
 */
public class StickEvent {
    /**
     * Final fields: an event never changes once made, so one instance can be handed to every
     * listener.
     */
    public final float leftX, leftY, rightX, rightY;

    public StickEvent(float leftX, float leftY, float rightX, float rightY) {
        this.leftX = leftX;
        this.leftY = leftY;
        this.rightX = rightX;
        this.rightY = rightY;
    }
}
