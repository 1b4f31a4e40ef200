package com.brisato.lib.controller;

import android.content.Context;

import com.brisato.lib.utils.DownloadFileTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the SDK keeps its files: a "brisato" folder in the app's external files dir (its files dir
 * when there is no external storage), and the config lists the app ships in its assets.
 */
public final class DownloadPaths {
    /** The key-map file, relative to getSdPath. */
    public static final String KEYMAP_FILE = "brisato/keymap.xml";
    /** Name the key map is downloaded under, in getKeymapDir. */
    public static final String KEYMAP_FILE_NAME = "keymap.xml";

    private DownloadPaths() {
    }

    /** Root of the SDK's files, ending with "/". */
    public static String getSdPath(Context ctx) {
        // Null when shared storage is not available, hence the fallback to the internal files dir.
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) {
            dir = ctx.getFilesDir();
        }
        // The trailing "/" lets callers append names directly: getKeymapDir gives the root plus
        // "brisato/download/".
        return dir.getAbsolutePath() + "/";
    }

    public static String getKeymapDir(Context ctx) {
        return getSdPath(ctx) + "brisato/download/";
    }

    public static String getBrisatoApkDir(Context ctx) {
        return getSdPath(ctx) + "brisato/apk/";
    }

    public static String getTouchFileDir(Context ctx) {
        return getSdPath(ctx) + "brisato/touch/";
    }

    /** Makes the file (or folder) readable by everyone and a folder searchable; only the app writes. */
    public static void setPermissions(File file) {
        if (file == null) {
            return;
        }
        DownloadFileTask.setPermissions(file);
    }

    /**
     * Lines of the asset fileName, one entry each; blank lines and lines starting with "#" are
     * skipped. Empty when the app has no such asset.
     */
    public static List readConfigList(Context ctx, String fileName) {
        // Holds the kept lines as Strings.
        List list = new ArrayList();
        try {
            // A missing asset throws an IOException, which the catch below turns into an empty
            // list.
            InputStream is = ctx.getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first also skips indented "#" lines and strips spaces around entries.
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    list.add(line);
                }
            }
            reader.close();
        } catch (IOException e) {
            // Written only while GlobalLog.DEBUG is on.
            GlobalLog.v("no config list " + fileName + ": " + e.getMessage());
        }
        return list;
    }
}
