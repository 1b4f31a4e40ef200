package com.brisato.lib.controller;

/**
 * Receives each stick's position, x and y from -1 to 1, when it changes.
 */
public interface OnSimpleStickListener {
    void onLeftStickChanged(int playerOrder, float x, float y);

    void onRightStickChanged(int playerOrder, float x, float y);
}
