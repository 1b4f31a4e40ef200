package com.brisato.lib.controller;

/**
 * Receives controller keys with the player order of the controller that sent them.
 */
public interface OnKeyListener {
    void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event);

    void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event);
}
