/*
 * Exercises KeyMapManager and the controller service with a key map file under the SD download
 * path and a local BrisatoServer serving stubs/server/data. setUp starts that server through
 * NetworkTasksTest.startServer, which also points BrisatoConfig at it. tearDown exits the
 * KeyMapManager singleton and stops the server, so no state carries into the next test. Each test
 * writes a full, shortened or older copy of the server's keymap.xml into the local file, then
 * waits on the listener count and on the requests the server logged.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brisato.lib.ControllerInfo;
import com.brisato.lib.controller.ControllerConf;
import com.brisato.lib.controller.DownloadPaths;
import com.brisato.stub.BrisatoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

/** The controller key map, from the file or the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class KeyMapTest {
    /**
     * The same keymap.xml the server serves, read relative to the working directory.
     */
    private static final File SERVER_KEYMAP = new File("stubs/server/data/keymap.xml");
    private final Application app = RuntimeEnvironment.getApplication();
    private BrisatoServer server;
    private File keymap;
    /**
     * Incremented by the key map listener; tests wait on it.
     */
    private int loaded;

    @Before
    public void setUp() throws Exception {
        server = NetworkTasksTest.startServer();
        // The local key map path the manager reads and replaces.
        keymap = new File(DownloadPaths.getSdPath(app) + DownloadPaths.KEYMAP_FILE);
        keymap.getParentFile().mkdirs();
    }

    @After
    public void tearDown() {
        // getInstance here reaches the same singleton the test used, and exit shuts it down so it
        // cannot answer in a later test.
        KeyMapManager.getInstance(app, null).exit();
        server.stop();
    }

    private void writeKeymap(String content) throws Exception {
        Files.write(keymap.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String serverKeymap() throws Exception {
        return new String(Files.readAllBytes(SERVER_KEYMAP.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void serviceLoadsKeyMapAndAnswersControllerInfo() throws Exception {
        writeKeymap(serverKeymap());
        // The service is created directly and its binder registered with the shadow application,
        // so a bind for that component connects to it.
        ServiceController<BrisatoControllerService> controller = Robolectric.buildService(BrisatoControllerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BrisatoControllerService.class),
                controller.get().onBind(new Intent("com.brisato.controller.service")));
        BrisatoRecomdService push = BrisatoRecomd.getBrisatoRecomdService(app);
        boolean[] ready = new boolean[1];
        // ready holds the success flag the ready listener last received.
        push.setServiceReadyListener((client, succ) -> ready[0] = succ);
        push.setControllerInfoListener(() -> loaded++);
        push.initialize();
        // Waits for the service to report ready before asking for push data.
        NetworkTasksTest.await(() -> ready[0]);
        push.startCheckPushData(app.getPackageName(), null);
        // Waits for a key map load and for the update-time check to reach the server.
        NetworkTasksTest.await(() -> loaded > 0 && !server.requests("CheckControllerKeyMapUpdateTimeAction").isEmpty());

        ControllerInfo pad = push.getControllerInfo("Brisato Pad G1");
        assertEquals("Brisato Pad G1", pad.deviceName);
        // The pad is reported as driver type 4 and its key codes include 171.
        assertEquals(4, pad.driverType);
        assertTrue(Arrays.stream(pad.keyCodes).anyMatch(code -> code == 171));
        assertNull(push.getControllerInfo("BT Gamepad A")); // not a driver-4 device
        assertNull(push.getControllerInfo("No Such Pad"));
        // the server's key map is not newer: nothing is downloaded
        Thread.sleep(300);
        // The sleep and idle give any late download request time to reach the server before the
        // check that none was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests("loadControllerKeyMap").isEmpty());
        controller.destroy();
    }

    @Test
    public void shortFileIsReplacedByTheServerKeyMap() throws Exception {
        // The file is cut to its first 2000 characters, and loadKeyMap(false) must replace it with
        // the full server copy, so the two lengths match exactly.
        writeKeymap(serverKeymap().substring(0, 2000));
        KeyMapManager manager = KeyMapManager.getInstance(app, new Handler(Looper.getMainLooper()));
        manager.setListener(() -> loaded++);
        manager.loadKeyMap(false);
        NetworkTasksTest.await(() -> loaded > 0);

        assertEquals(SERVER_KEYMAP.length(), keymap.length());
        // The key map directory must not be writable by others.
        assertFalse(Files.getPosixFilePermissions(keymap.getParentFile().toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        // The download request carries the app's package name.
        assertEquals(app.getPackageName(), server.requests("loadControllerKeyMap").get(0).get("packagename"));
        // Device lookup trims the name, so surrounding spaces still find the device.
        assertEquals("Brisato Remote R1", manager.getDeviceByName(" Brisato Remote R1 ").getDeviceName());
    }

    @Test
    public void newerServerKeyMapIsDownloadedAndLoaded() throws Exception {
        // Lowering the file's time attribute makes the server's key map newer, so one update check
        // leads to a download; the test waits for at least two listener calls.
        writeKeymap(serverKeymap().replace("time=\"1718000000000\"", "time=\"1700000000000\""));
        KeyMapManager manager = KeyMapManager.getInstance(app, new Handler(Looper.getMainLooper()));
        manager.setListener(() -> loaded++);
        manager.loadKeyMap(false);
        NetworkTasksTest.await(() -> loaded >= 2);

        // The time read back from the file is the server's, so the file was replaced.
        assertEquals(1718000000000L, ControllerConf.getControllerKeyMapTime(new FileInputStream(keymap)));
        assertEquals(1, server.requests("CheckControllerKeyMapUpdateTimeAction").size());
        assertFalse(server.requests("loadControllerKeyMap").isEmpty());
    }
}
