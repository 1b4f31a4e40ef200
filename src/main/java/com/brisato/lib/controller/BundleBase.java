package com.brisato.lib.controller;

import android.os.Bundle;

/**
 * Holds an event's values in a Bundle, so events can be handed on and rebuilt from it.
 */
public class BundleBase {
    protected Bundle data;

    public BundleBase() {
        data = new Bundle();
    }

    /**
     * Wraps the given bundle itself; a null bundle gives an empty one.
     */
    public BundleBase(Bundle bundle) {
        data = bundle != null ? bundle : new Bundle();
    }

    public void setInt(String key, int value) {
        data.putInt(key, value);
    }

    public void setLong(String key, long value) {
        data.putLong(key, value);
    }
}
