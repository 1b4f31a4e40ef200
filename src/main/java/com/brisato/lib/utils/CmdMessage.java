/*
 * Wraps a Bundle as a command message whose integer id sits under the "cmd" key. One constructor
 * reads the id from a received Bundle, the other builds a fresh Bundle carrying the id, and the
 * typed accessors read and write extra keys in that same Bundle.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

/**
 * Command message backed by a Bundle holding the "cmd" id.
 */
public final class CmdMessage {
    public Bundle data = null;
    private int cmd = -1;

    public CmdMessage(Bundle data) {
        // A null Bundle leaves data null and cmd at -1, after which every put is ignored and every
        // get returns its fallback.
        if (data == null) return;
        this.cmd = data.getInt("cmd");
        this.data = data;
    }

    public CmdMessage(int cmdID) {
        this.cmd = cmdID;
        this.data = new Bundle();
        this.data.putInt("cmd", cmdID);
    }

    public final int getCmd() {
        return this.cmd;
    }

    public final void putString(String key, String value) {
        if (this.data == null) return;
        this.data.putString(key, value);
    }

    public final void putInt(String key, int value) {
        if (this.data == null) return;
        this.data.putInt(key, value);
    }

    public final void putLong(String key, long value) {
        if (this.data == null) return;
        this.data.putLong(key, value);
    }

    public final String getString(String key) {
        if (this.data == null) return null;
        return this.data.getString(key);
    }

    public final int getInt(String key) {
        // -3 means there is no Bundle at all and -2 means the key is absent, so callers can tell
        // the two cases apart.
        if (this.data == null) return -3;
        return this.data.getInt(key, -2);
    }

    public final Bundle getDataBundle() {
        if (this.data == null) return null;
        return this.data.getBundle("data_bundle");
    }

    /**
     * The nested Bundle is stored under "data_bundle", the key getDataBundle reads.
     */
    public final void setData(Bundle data) {
        if (this.data == null) return;
        this.data.putBundle("data_bundle", data);
    }

    public final long getLong(String key) {
        if (data == null) return -1;
        return this.data.getLong(key);
    }
}
