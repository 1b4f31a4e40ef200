/*
 * Runs CoreRequestManager against a local BrisatoServer on a free port, with the manager's handler
 * on the Robolectric main looper. The finish listener stores, by token, each task that ended in
 * state 0 or -1, and the state listener appends every reported state. Each test submits work, then
 * calls await to idle the looper until the wanted result or state appears. Download tests then
 * check the written files in the cache dir, their MD5 and permissions, and the requests the server
 * logged.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.brisato.stub.BrisatoServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** TaskManager's requests and downloads against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTasksTest {
    static final String IMG_MD5 = "9c2c0ded00a70f753d57c1b73f6f45ae"; // data/img/201.png
    private BrisatoServer server;
    private CoreRequestManager manager;
    /**
     * Keyed by task token; only tasks that finished in state 0 or -1 are stored here.
     */
    private final Map<String, NetworkTask> results = Collections.synchronizedMap(new HashMap<>());
    private final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
    private File dir;

    /** Idles the main looper until done, for at most 20 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass runs queued main-looper work, where the manager's handler delivers callbacks,
        // then sleeps 20 ms; after 20 s the final assert fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static BrisatoServer startServer() throws Exception {
        BrisatoServer server = new BrisatoServer(new File("stubs/server/data"));
        // Port 0 lets the OS pick a free port, and serverHost in the shared BrisatoConfig is set
        // to this server's URL.
        server.start(0);
        BrisatoConfig.getInstance().serverHost = server.url();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        manager = CoreRequestManager.create(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
        manager.addFinishListener((id, task) -> {
            // Only states 0 and -1 are kept, the end states the request tests wait on.
            if (task.state == 0 || task.state == -1) results.put(task.token, task);
        });
        manager.addStateListener((id, state, task) -> states.add(state));
        dir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    @After
    public void tearDown() {
        manager.release();
        server.stop();
    }

    @Test
    public void requestPostsParamsAndReturnsBody() throws Exception {
        // The task's token is "checkmsg:0com.example.game"; uid, packagename, classversion and
        // channel below come from these arguments, while sdk_version is not one of them.
        manager.checkMessage("77", false, "com.example.game", null, 3, "C0042", 12, false, 1);
        await(() -> results.size() == 1);

        NetworkTask task = results.get("checkmsg:0com.example.game");
        assertEquals(0, task.getResCode());
        assertEquals("1718000200000", task.getWebContent()); // the newest message time
        Map<String, String> sent = server.requests("/PushPortal/checkpushmessage").get(0);
        assertEquals("77", sent.get("uid"));
        assertEquals("com.example.game", sent.get("packagename"));
        assertEquals("3", sent.get("classversion"));
        assertEquals("C0042", sent.get("channel"));
        assertEquals("260", sent.get("sdk_version"));
    }

    @Test
    public void errorsAndMissingServerFail() throws Exception {
        int closedPort;
        // Binding a socket and closing it again leaves a port with nothing listening, used for the
        // "down" case.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three failures: an unknown path, a getpushmessage call with a non-numeric msgtimestamp,
        // and a refused connection; each must end in -1 with no body.
        add("404", server.url() + "PushPortal/nothing", null);
        add("500", server.url() + "PushPortal/getpushmessage", "abc");
        add("down", "http://127.0.0.1:" + closedPort + "/PushPortal/checkpushmessage", null);
        await(() -> results.size() == 3);

        for (String token : new String[] {"404", "500", "down"}) {
            assertEquals(token, -1, results.get(token).state);
            assertNull(token, results.get(token).getWebContent());
        }
    }

    @Test
    public void repeatedTokenIsRefusedAndCancelledTaskNeverRuns() throws Exception {
        add("first", server.url() + "PushPortal/checkpushmessage", null);
        // A second task with the same token is refused, so only one checkpushmessage request
        // reaches the server.
        add("first", server.url() + "PushPortal/checkpushmessage", null);
        NetworkTask cancelled = add("second", server.url() + "PushPortal/getpushmessage", "0");
        // Cancelled before it runs, this task must send no request and report no finish.
        manager.cancelTask(cancelled);
        await(() -> results.size() == 1);
        // Sleeps and idles once more so a late request or finish from the cancelled task would be
        // seen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, server.requests("checkpushmessage").size());
        assertTrue(server.requests("getpushmessage").isEmpty());
        assertFalse(results.containsKey("second"));
    }

    @Test
    public void downloadReportsProgressAndVerifiesMd5() throws Exception {
        DownloadFileTask task = new DownloadFileTask(2, server.url() + "PushPortal/getpushimg?imgid=201",
                dir.getPath() + "/img", "201.png", 0, IMG_MD5);
        assertTrue(manager.submitDownload(task));
        // States must start with 101, include some 102, and end the wait with 103.
        await(() -> states.contains(103));

        assertEquals(101, (int) states.get(0));
        assertTrue(states.contains(102));
        File file = new File(dir, "img/201.png");
        assertEquals(IMG_MD5, Md5Util.fileMd5(file));
        for (File f : new File[] {file, file.getParentFile()}) { // no other app may replace what is downloaded
            assertFalse(f.getName(), Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        }
    }

    @Test
    public void failedRefreshKeepsTheOldFile() throws Exception {
        File old = new File(dir, "keymap.xml");
        Files.write(old.toPath(), "old".getBytes());
        // The URL gives an error, so the download fails with -2, and the existing keymap.xml must
        // keep its old content.
        manager.submitDownload(new DownloadFileTask(10, server.url() + "PushPortal/nothing", dir.getPath(), "keymap.xml", 0));
        await(() -> states.contains(-2));

        assertEquals("old", new String(Files.readAllBytes(old.toPath())));
    }

    @Test
    public void destinationThatCannotBeReplacedFails() throws Exception {
        // A non-empty directory sits at each target name, so neither finished download can replace
        // it and neither task may report 103.
        for (String name : new String[] {"104.apk", "202.png"}) assertTrue(new File(dir, name + "/in-the-way").mkdirs());
        manager.submitDownload(new MultiDownloadTask(3, server.url() + "PushPortal/apk/103.apk", dir.getPath(), "104.apk", 0, null));
        manager.submitDownload(new DownloadFileTask(2, server.url() + "PushPortal/getpushimg?imgid=201", dir.getPath(), "202.png", 0));
        // Waits until both tasks have ended, in 103 or -2.
        await(() -> Collections.frequency(states, 103) + Collections.frequency(states, -2) == 2);

        assertFalse(states.toString(), states.contains(103));
    }

    @Test
    public void md5MismatchRemovesTheFile() throws Exception {
        // A checksum that cannot match makes the task report -3 and delete both the target and its
        // downloadFile.
        DownloadFileTask task = new DownloadFileTask(2, server.url() + "PushPortal/getpushimg?imgid=201",
                dir.getPath(), "bad.png", 0, "00000000000000000000000000000000");
        manager.submitDownload(task);
        await(() -> states.contains(-3));

        assertFalse(new File(dir, "bad.png").exists());
        assertFalse(task.downloadFile.exists());
    }

    @Test
    public void rangeDownloadJoinsTheParts() throws Exception {
        String md5 = "e31dc1fa81f4ea25ab6cc5e007baaedc"; // data/apk/103.apk
        MultiDownloadTask task = new MultiDownloadTask(3, server.url() + "PushPortal/apk/103.apk",
                dir.getPath(), "103.apk", 0, md5);
        manager.submitDownload(task);
        await(() -> states.contains(103) || states.contains(-2) || states.contains(-3));

        assertTrue(states.toString(), states.contains(103));
        assertEquals(md5, Md5Util.fileMd5(new File(dir, "103.apk")));
        // The range task asks for the length first, then fetches and joins ten ranges.
        assertEquals(11, server.requests("/apk/103.apk").size()); // the length, then 10 ranges
    }

    @Test
    public void stalledRangeTimesOutAndIsFetchedAgain() throws Exception {
        byte[] apk = Files.readAllBytes(new File("stubs/server/data/apk/103.apk").toPath());
        AtomicBoolean stalled = new AtomicBoolean();
        // A second server gives the full length, answers the first Range request with only 10
        // bytes and leaves it open, and redirects every later Range request to the main server.
        HttpServer stalling = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stalling.setExecutor(Executors.newCachedThreadPool());
        stalling.createContext("/", ex -> {
            boolean range = ex.getRequestHeaders().containsKey("Range");
            // getAndSet returns false only for the first Range request, so only that one is
            // stalled.
            if (range && stalled.getAndSet(true)) { // the other ranges come from the stub
                ex.getResponseHeaders().set("Location", server.url() + "PushPortal/apk/103.apk");
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            // The full length is declared even for the range, so the client waits for bytes that
            // never arrive.
            ex.sendResponseHeaders(200, apk.length); // the length; the first range stops after 10 bytes
            ex.getResponseBody().write(apk, 0, range ? 10 : apk.length);
            ex.getResponseBody().flush();
            // The range exchange is left open, keeping the connection stalled until the client
            // gives up on it.
            if (!range) ex.close();
        });
        stalling.start();
        try {
            manager.submitDownload(new MultiDownloadTask(3, "http://127.0.0.1:" + stalling.getAddress().getPort() + "/apk/103.apk",
                    dir.getPath(), "105.apk", 0, "e31dc1fa81f4ea25ab6cc5e007baaedc"));
            // The stalled range must be fetched again, still ending in 103 with the right MD5.
            await(() -> states.contains(103) || states.contains(-2));

            assertTrue(states.toString(), states.contains(103));
            String apkPath = new File(dir, "105.apk").getCanonicalPath();
            // Lists this process's open descriptors under /proc/self/fd; none may still point at
            // the output file.
            for (File fd : new File("/proc/self/fd").listFiles()) { // the stalled range closed its handle
                assertNotEquals(apkPath, fd.getCanonicalPath());
            }
        } finally {
            // stop(0) closes the server at once, including the stalled exchange.
            stalling.stop(0);
        }
    }

    private NetworkTask add(String token, String url, String msgTimestamp) {
        // Builds a type-1 request with the given token and optional msgtimestamp, adds it with
        // false as the second argument, and returns it so a test can cancel it.
        NetworkTask task = new NetworkTask(1, url);
        task.token = token;
        if (msgTimestamp != null) task.putParam("msgtimestamp", msgTimestamp);
        manager.addTask(task, false);
        return task;
    }
}
