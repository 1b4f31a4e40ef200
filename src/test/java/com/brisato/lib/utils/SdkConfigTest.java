/*
 * Checks BrisatoConfig.applyConfig against config text served as an asset through AssetContext,
 * the fallback order of DeviceIdUtil.getDeviceId, and PrefHelper's results when built without a
 * Context. The tests change global state, GlobalLog.DEBUG and Build.SERIAL, so tearDown clears the
 * flag and puts back the serial captured when the test instance was made.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;

import com.brisato.lib.controller.GlobalLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The SDK config asset, the device id and PrefHelper. */
@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {
    private static final String CONFIG = "nibirusdk.config";
    /**
     * Read before any test changes it; JUnit makes a fresh instance for each test.
     */
    private final String serial = Build.SERIAL;

    @After
    public void tearDown() {
        GlobalLog.DEBUG = false;
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
    }

    @Test
    public void applyConfigReadsTheAsset() throws Exception {
        BrisatoConfig config = new BrisatoConfig();
        // Keys left out of this text exercise the defaults asserted below.
        assertTrue(config.applyConfig(AssetContext.with(CONFIG, "# sdk settings\ndebug=0\nchecktime=5\n"
                + "class_version=7\nchannel_code=C0042\nsdk=google\nback_btn=back\nfull_screen_mode=1\n"
                + "auto_check_driver=0\nenable_touch_config=0\nuse_btn_start=1\nserver_host=http://127.0.0.1:8123\n")));

        assertFalse(config.DEBUG);
        assertFalse(GlobalLog.DEBUG);
        // under 10 minutes outside debug falls back to 30
        assertEquals(30 * 60 * 1000L, config.intervalTime);
        assertEquals(3 * 60 * 1000L, config.forceCheckTime);
        assertEquals(7, config.brisatoCode);
        assertEquals("C0042", config.channelCode);
        // sdk=google maps to mode 2, and brisato_google in the next test to 3.
        assertEquals(2, config.sdkMode);
        assertEquals(KeyEvent.KEYCODE_BACK, config.backButtonCode);
        assertTrue(config.fullScreenMode);
        assertFalse(config.autoCheckDriver);
        assertFalse(config.autoGameGuide); // missing key: off
        assertFalse(config.enableTouchConfig);
        assertTrue(config.backAddSelect); // missing key: default
        assertFalse(config.autoLoadMouse);
        // A trailing slash is appended to the configured server_host.
        assertEquals("http://127.0.0.1:8123/", config.serverHost);
    }

    @Test
    public void debugKeepsShortIntervalAndOtherModes() throws Exception {
        BrisatoConfig config = new BrisatoConfig();
        assertTrue(config.applyConfig(AssetContext.with(CONFIG,
                "debug=1\nchecktime=5\nsdk=brisato_google\nback_btn=select\nclass_version=x\n")));

        assertTrue(GlobalLog.DEBUG);
        // With debug=1 the short checktime is kept: 5 * 60 * 1000 = 300000 ms.
        assertEquals(5 * 60 * 1000L, config.intervalTime);
        assertEquals(3, config.sdkMode);
        assertEquals(KeyEvent.KEYCODE_BUTTON_SELECT, config.backButtonCode);
        assertEquals(1, config.brisatoCode); // unreadable number
        assertTrue(config.autoLoadMouse); // without the start button the mouse is loaded
        // Without a server_host key the field stays null.
        assertNull(config.serverHost);
    }

    @Test
    public void missingConfigFails() {
        BrisatoConfig config = new BrisatoConfig();
        // The bare application has no config asset, and a null context is refused as well;
        // channelCode keeps N0000 in both cases.
        assertFalse(config.applyConfig(RuntimeEnvironment.getApplication()));
        assertFalse(config.applyConfig(null));
        assertEquals("N0000", config.channelCode);
    }

    @Test
    public void deviceIdPrefersSerialThenAndroidIdThenFallback() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A serial other than "unknown" is returned as it is.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M123ABCD");
        assertEquals("R58M123ABCD", DeviceIdUtil.getDeviceId(RuntimeEnvironment.getApplication()));

        // "unknown" counts as no serial, so ANDROID_ID is used.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "f00dcafe1234");
        assertEquals("f00dcafe1234", DeviceIdUtil.getDeviceId(RuntimeEnvironment.getApplication()));

        // This ANDROID_ID value is passed over too, and a UUID-shaped id is returned instead. The
        // second call returns the same id, so it is kept between calls.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = DeviceIdUtil.getDeviceId(RuntimeEnvironment.getApplication());
        assertTrue(id, id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(id, DeviceIdUtil.getDeviceId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void prefHelperWithoutContextGivesFallbacks() {
        // With a null context, writes are lost and reads give -1, null or the caller's default.
        PrefHelper prefs = new PrefHelper(null, "brisato_sdk");
        prefs.putLong("t", 5L);
        assertEquals(-1L, prefs.getLong("t"));
        assertEquals(-1, prefs.getInt("t"));
        assertEquals(3, prefs.getIntSafe("t", 3));
        assertNull(prefs.getString("t"));
        assertEquals("d", prefs.getStringOr("t", "d"));
    }
}
