/*
 * Writes a brisato_libs.config asset holding a comment line, a blank line and three class names,
 * then runs DriverLoader.loadDrivers over it. The test classes record in static fields what their
 * constructors saw, and the BrisatoSDK log lines starting with INIT DRIVER must appear in the
 * listed order. GlobalLog.DEBUG is switched on for the test and set back to false afterwards.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.driver.DeviceDriver;
import com.brisato.lib.external.IDeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** DriverLoader creates the drivers the app lists in brisato_libs.config. */
@RunWith(RobolectricTestRunner.class)
public class DriversTest {
    /**
     * Stores the manager passed to its constructor in a static field, which the test compares with
     * the loader itself.
     */
    public static class PadDriver implements DeviceDriver {
        static IDeviceManager manager;

        public PadDriver(IDeviceManager manager) {
            PadDriver.manager = manager;
        }
    }

    /**
     * Has the same constructor but does not implement DeviceDriver; the test expects it to be
     * constructed and still logged as FAILED.
     */
    public static class NotADriver {
        static boolean created;

        public NotADriver(IDeviceManager manager) {
            created = true;
        }
    }

    /**
     * Implements DeviceDriver but has only the default constructor, with no IDeviceManager one,
     * and is logged as FAILED.
     */
    public static class NoManagerDriver implements DeviceDriver {
    }

    @After
    public void tearDown() {
        GlobalLog.DEBUG = false;
    }

    @Test
    public void listedDriversAreCreatedWithTheLoader() throws Exception {
        GlobalLog.DEBUG = true;
        // The comment line and the blank line produce no INIT DRIVER entry; the three class names
        // follow in the order the log must show.
        DriverLoader loader = new DriverLoader(AssetContext.with("brisato_libs.config", "# drivers\n"
                + NotADriver.class.getName() + "\n\n" + PadDriver.class.getName() + "\n" + NoManagerDriver.class.getName() + "\n"));
        loader.loadDrivers();

        // The loader passes itself as the IDeviceManager.
        assertSame(loader, PadDriver.manager);
        assertTrue(NotADriver.created);
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BrisatoSDK")) {
            if (item.msg.startsWith("INIT DRIVER")) lines.add(item.msg);
        }
        assertEquals("[INIT DRIVER FAILED: " + NotADriver.class.getName() + ", INIT DRIVER SUCCESS: " + PadDriver.class.getName()
                + ", INIT DRIVER FAILED: " + NoManagerDriver.class.getName() + "]", lines.toString());
    }
}
