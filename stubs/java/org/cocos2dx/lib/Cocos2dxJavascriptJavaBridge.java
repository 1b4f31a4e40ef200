/*
 * Stand-in for the cocos2d-x JS bridge (the JS engine is not in this project): a script handed to
 * the engine is logged under the tag "Cocos2dxJavascriptJavaBridge" with the thread it ran on.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String value) {
        // Only logged; the real bridge runs the script in the JS engine.
        Log.d("Cocos2dxJavascriptJavaBridge", "[" + Thread.currentThread().getName() + "] " + value);
    }
}
