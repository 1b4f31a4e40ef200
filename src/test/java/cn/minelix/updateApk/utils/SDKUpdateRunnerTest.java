/*
 * Checks GamePopup's update download against a local server that serves a 5000-byte file at
 * /app.apk from the offset in the Range header, answers 404 for any other path and records each
 * Range it gets. A security manager turns an exit into an exception, so a test can see the runner
 * try to exit. Results come from background work posted back to the main looper, which finish and
 * the last loop idle until a dialog shows.
 */
package cn.minelix.updateApk.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.minelix.updateApk.GamePopup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDKUpdateRunnerTest {

    private final byte[] apk = new byte[5000];
    private final List<String> ranges = new ArrayList<String>();
    private HttpServer server;
    private String url;
    private Activity activity;
    private boolean ignoreRange;

    @Before
    public void setUp() throws Exception {
        // Neighbouring bytes differ, so most wrong offsets fail the comparison.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before the path check, so requests for a missing file count too.
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            if (!exchange.getRequestURI().getPath().equals("/app.apk")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // Non-digits are dropped: "bytes=1976-" gives 1976 and "bytes=0-" gives 0.
            int from = ignoreRange ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A start above zero answers 206; from 1976 the body is 5000 - 1976 = 3024 bytes.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, apk.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk, from, apk.length - from);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Every other permission is allowed, so only exits are blocked.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
    }

    @After
    public void tearDown() {
        System.setSecurityManager(null);
        server.stop(0);
    }

    /** Runs the looper until the runner's result is handled; true when it tried to exit. */
    private boolean finish(Class<? extends Dialog> shown) throws InterruptedException {
        // 200 rounds with 25 ms sleeps give about five seconds.
        for (int i = 0; i < 200; i++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (SecurityException e) {
                return true;
            }
            if (shown.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing()) return false;
            Thread.sleep(25);
        }
        fail("no result");
        return false;
    }

    private static ViewGroup dialogLayout() {
        return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void downloadResumesThePartialFileThenOpensTheInstaller() throws Exception {
        GamePopup popup = new GamePopup(activity);
        File file = new File(activity.getExternalCacheDir(), "syguaji.apk");
        // Marks version 7 as downloading, the version that update is called with below.
        popup.preferences.edit().putInt("downloading_platform_version", 7).commit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk, 0, 3000);
        }

        popup.update(7, url + "/app.apk");
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameProgressDialog);
        // A successful download ends in an exit attempt, and by then the installer intent has been
        // started.
        assertTrue(finish(GameDialog.class));

        // One request, starting at 1976 though 3000 bytes are on disk; the full file still
        // matches, so the answer is written from that offset.
        assertEquals(Arrays.asList("bytes=1976-"), ranges);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(file.getPath(), install.getData().getPath());

        // a server that ignores the range sends the whole file, which is written from the start
        ignoreRange = true;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk, 0, 3000);
        }
        // With the range ignored the server answers 200 with all 5000 bytes, and the result
        // matches the file rather than keeping the old 3000 bytes in front.
        popup.update(7, url + "/app.apk");
        assertTrue(finish(GameDialog.class));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failureOffersRetryOrExitAndCancelAsksToConfirm() throws Exception {
        GamePopup popup = new GamePopup(activity);
        // The server answers 404 for this path.
        popup.update(8, url + "/missing.apk");
        assertFalse(finish(GameDialog.class));
        // The failure dialog's first child holds its message, the second retries and the third
        // exits.
        assertEquals("更新版本失敗，請重連！", ((TextView) dialogLayout().getChildAt(0)).getText().toString());
        // With no file on disk the request starts at 0.
        assertEquals(Arrays.asList("bytes=0-"), ranges);

        dialogLayout().getChildAt(1).performClick();
        assertFalse(finish(GameDialog.class));
        assertEquals(2, ranges.size());
        try {
            // The exit button tries to exit the process, which the security manager turns into
            // this exception.
            dialogLayout().getChildAt(2).performClick();
            fail("exit expected");
        } catch (SecurityException expected) {
        }

        // No active network from here on.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        popup.update(8, url + "/app.apk");
        // Cancelling the progress dialog brings up the confirm dialog, and the missing network
        // brings up a connection-failure dialog; both stay showing.
        ShadowDialog.getLatestDialog().cancel();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < 200 && texts.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            texts.clear();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof GameDialog && d.isShowing()) {
                    ViewGroup layout = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
                    texts.add(((TextView) layout.getChildAt(0)).getText().toString());
                }
            }
            Thread.sleep(25);
        }
        assertTrue(texts.contains("確定取消更新嗎？（下次登錄時會自動繼續當前更新進度）"));
        assertTrue(texts.contains("連接失敗，請檢查手機網絡後重連！"));
        // No new request went out while the network was down.
        assertEquals(2, ranges.size());
    }
}
