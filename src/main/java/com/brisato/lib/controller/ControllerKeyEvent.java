package com.brisato.lib.controller;

/**
 * A controller key press or release; key codes are Android's KeyEvent key codes and the action is
 * KeyEvent.ACTION_DOWN or ACTION_UP.
 */
public class ControllerKeyEvent {
    private final int action;
    private final int keyCode;

    public ControllerKeyEvent(int action, int keyCode) {
        this.action = action;
        this.keyCode = keyCode;
    }

    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
