/*
 * Packs the name/content pairs under assets/ into a temporary zip and loads it as ApkAssets into a
 * new AssetManager. It then returns a ContextWrapper around the test application whose getAssets
 * returns that manager, while all other calls go to the application.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app's context with assets the test supplies (name, content, name, content...). */
final class AssetContext {
    static Context with(String... nameAndContent) throws IOException {
        File zip = File.createTempFile("assets", ".apk");
        // The zip is deleted only when the JVM exits, not when the context is dropped.
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Arguments are read two at a time, and each content is written as UTF-8; an odd count
            // throws ArrayIndexOutOfBoundsException for the last name.
            for (int i = 0; i < nameAndContent.length; i += 2) {
                out.putNextEntry(new ZipEntry("assets/" + nameAndContent[i]));
                out.write(nameAndContent[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The zip stream is already closed here, so the finished archive is what gets loaded.
        final AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(zip.getPath())).build();
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }
}
