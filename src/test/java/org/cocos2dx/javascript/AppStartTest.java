/*
 * Robolectric tests of the app's start-up. The launcher intent must open AppActivity inside
 * GApplication, and starting it must register the activity, set up ads and show the splash. It
 * must also remove outdated hot-update files under files/src while keeping other files. The
 * versionCode stored through SQLiteRunner links the steps: the first start writes it, and a later
 * checkVersion with the same value leaves the files alone. A second test shows that getIsNewner
 * reports a first launch only on its first call.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsAppActivityAndCleansOutdatedFilesOnce() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class that the manifest names, so this checks the
        // manifest.
        assertTrue(ctx instanceof GApplication);
        // This file stands in for the hot-update scripts that the cleanup must delete.
        File src = new File(ctx.getFilesDir(), "src/main.js");
        src.getParentFile().mkdirs();
        assertTrue(src.createNewFile());
        // This file sits outside src and must survive, since only the src folder is cleared.
        File keep = new File(ctx.getFilesDir(), "save.dat");
        assertTrue(keep.createNewFile());

        // The launch intent comes from the manifest's launcher entry.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
        // Runs the ad loads that the TTAdNative stub posts to the main looper, so the splash is in
        // place.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, AppActivity.app);
        // GApplication made the ad manager, AdHelper.init took its ad loader and the splash shows
        assertNotNull(cn.minelix.common.ads.AdHelper.mTTAdNative);
        // The Cocos2dxActivity frame layout already holds its placeholder GL view, so a count of 2
        // means exactly one view, the splash, was added.
        assertEquals(2, ((android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildCount());
        // The whole src directory is gone, not just main.js.
        assertFalse(new File(ctx.getFilesDir(), "src").exists());
        assertTrue(keep.exists());
        assertEquals("1", new SQLiteRunner(ctx).get("versionCode"));

        // a second start with the same versionCode keeps the hot-update files
        src.getParentFile().mkdirs();
        assertTrue(src.createNewFile());
        OutDateFileCleanHelper.checkVersion(ctx);
        assertTrue(src.exists());
    }

    @Test
    public void firstLaunchFlagIsTrueOnce() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Each Robolectric test starts with fresh app data, so the first call sees a first launch;
        // that call records it, so the second call returns false.
        assertTrue(OutDateFileCleanHelper.getIsNewner(ctx));
        assertFalse(OutDateFileCleanHelper.getIsNewner(ctx));
    }
}
