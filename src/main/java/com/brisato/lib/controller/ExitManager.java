package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.brisato.lib.utils.BrisatoConfig;

/**
 * Exit on a confirmed back: the back button (BrisatoConfig.backButtonCode, and BACK and SELECT
 * both while backAddSelect is on) opens VRTipActivity, and pressing the same key there confirms;
 * the tip's result comes back through handleActivityResult and finishes the activity.
 */
public class ExitManager {
    /**
     * Results with another request code are left to the caller, which handleActivityResult signals
     * by returning false.
     */
    public static final int REQUEST_EXIT = 100;
    public static final int RESULT_EXIT = 101;

    private final Activity activity;
    private boolean confirming = false;

    ExitManager(Activity activity) {
        this.activity = activity;
    }

    /** True for the exit keys, down and up, so they do nothing else. */
    public boolean handleKeyEvent(int keyCode, int action) {
        BrisatoConfig config = BrisatoConfig.getInstance();
        boolean exitKey = keyCode == config.backButtonCode
                || (config.backAddSelect && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT));
        if (!exitKey) {
            return false;
        }
        // confirming stops a second tip from opening while one is up (held keys repeat
        // ACTION_DOWN) until handleActivityResult clears it.
        if (action == KeyEvent.ACTION_DOWN && !confirming) {
            confirming = true;
            Intent intent = new Intent(activity, VRTipActivity.class);
            intent.putExtra("textStr", LocalStrings.getString(activity, 5));
            intent.putExtra("delay", 3000L);
            // Tells the tip which key confirms, so the key that opened it is the one that exits.
            intent.putExtra("closeKey", keyCode);
            activity.startActivityForResult(intent, REQUEST_EXIT);
        }
        // Up events are consumed too, so the exit key never reaches the activity as a back press.
        return true;
    }

    /** Takes the tip's result: RESULT_EXIT finishes the activity, anything else lets it ask again. */
    public boolean handleActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_EXIT) {
            return false;
        }
        // Cleared on any result, so a declined or timed out tip lets the next press ask again.
        confirming = false;
        if (resultCode == RESULT_EXIT) {
            activity.finish();
        }
        return true;
    }
}
