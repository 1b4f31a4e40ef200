/*
 * Exercises the static helpers of Utils under Robolectric: XML parsing and resource lookup, zip
 * extraction with a guard on entry paths, file copying, folder emptying, and network checks driven
 * by a shadowed ConnectivityManager. Each test builds its own inputs, in a JUnit temporary folder
 * or on the Robolectric application, so no state passes between tests.
 */
package cn.minelix.updateApk.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvora.pigCompose.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards, so zips and extracted files
     * never reach the next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parsesXmlAndFindsResources() throws Exception {
        assertEquals("2", Utils.toDocument("<update><version>2</version></update>")
                .getElementsByTagName("version").item(0).getTextContent());
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(R.drawable.ic_launcher, Utils.findResId(ctx, "drawable", "ic_launcher"));
        // A missing resource yields 0 instead of an exception, so callers must read 0 as not
        // found.
        assertEquals(0, Utils.findResId(ctx, "drawable", "no_such_image"));
    }

    @Test
    public void unzipsCopiesAndEmptiesFolders() throws Exception {
        File zip = tmp.newFile("res.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("one".getBytes());
            // Only sub has its own directory entry; deep/er/d.txt has none, so unZip has to create
            // the missing parent folders for the second read below to succeed.
            out.putNextEntry(new ZipEntry("sub/"));
            out.putNextEntry(new ZipEntry("sub/b.txt"));
            out.write("two".getBytes());
            out.putNextEntry(new ZipEntry("deep/er/d.txt"));
            out.write("four".getBytes());
        }
        File dir = tmp.newFolder("out");
        Utils.unZip(zip, dir.getPath());
        assertEquals("two", new String(Files.readAllBytes(new File(dir, "sub/b.txt").toPath())));
        assertEquals("four", new String(Files.readAllBytes(new File(dir, "deep/er/d.txt").toPath())));

        // an entry that leads out of the folder is refused
        File up = tmp.newFile("up.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(up))) {
            out.putNextEntry(new ZipEntry("../e.txt"));
        }
        try {
            Utils.unZip(up, dir.getPath());
            fail("entry outside the folder");
        } catch (SecurityException expected) {
        }
        // The parent of dir is the temporary root, where "../e.txt" would have landed; its absence
        // shows the refusal came before anything was written.
        assertFalse(new File(tmp.getRoot(), "e.txt").exists());

        File copy = new File(dir, "c.txt");
        Utils.copyFile(new File(dir, "a.txt"), copy);
        assertEquals("one", new String(Files.readAllBytes(copy.toPath())));

        // emptyDir removes files at every depth but keeps the folders, so sub survives as an empty
        // directory while b.txt and the copy are gone.
        Utils.emptyDir(dir);
        assertFalse(copy.exists());
        assertFalse(new File(dir, "sub/b.txt").exists());
        assertTrue(new File(dir, "sub").isDirectory());
    }

    @Test
    public void tellsNetworkAndWifi() {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both checks read the active network: a connected Wi-Fi network makes both true, and a
        // connected mobile one keeps the first true but turns the Wi-Fi check false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Utils.isNetworkAvailable(ctx));
        assertTrue(Utils.isWifiAvailable(ctx));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(Utils.isWifiAvailable(ctx));
        // With no active network at all, both checks must return false rather than fail on the
        // null.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Utils.isNetworkAvailable(ctx));
        assertFalse(Utils.isWifiAvailable(ctx));
    }
}
