package com.brisato.lib.controller;

/**
 * Stick simulation: the D-pad also moves a stick, a held direction giving -1 or 1 on that axis.
 */
public interface StickSimService {

    /**
     * keepKeys is an int flag, 1 or 0, not a boolean.
     */
    class StickSimConfig {
        /** 0 the left stick, 1 the right stick. */
        public final int stick;
        /** 1 the D-pad still gives its keys, 0 it gives only the stick. */
        public final int keepKeys;

        public StickSimConfig(int stick, int keepKeys) {
            this.stick = stick;
            this.keepKeys = keepKeys;
        }
    }

    /** Simulates the left stick and keeps the D-pad keys. */
    void startStickSim();

    /**
     * startStickSim() does the same as this with new StickSimConfig(0, 1).
     */
    void startStickSim(StickSimConfig config);
}
