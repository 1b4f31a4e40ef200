/*
 * Robolectric shadow whose onCreate skips NativeActivity's own body and calls Activity.onCreate on
 * the real object through a @Direct reflector. This lets activities that extend NativeActivity be
 * created and resumed in tests.
 */
package com.brisato.lib.controller;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Test shadow: NativeActivity.onCreate loads the game's native library, which a test has not; it runs Activity.onCreate only. */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity real;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Going through the reflector reaches Activity's own onCreate directly, so the framework
        // still sees that base call run.
        reflector(ActivityOnCreate.class, real).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityOnCreate {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
