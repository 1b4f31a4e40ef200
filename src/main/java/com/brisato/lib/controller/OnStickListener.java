package com.brisato.lib.controller;

/**
 * Receives both sticks of a controller in one event when either changes.
 */
public interface OnStickListener {
    /**
     * Carries both sticks, so a change of one also reports the other's current position.
     */
    void onControllerStickEvent(int playerOrder, StickEvent event);
}
