package com.brisato.lib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 of files, as the lower-case hex text the server sends for verification.
 */
public final class Md5Util {
    private Md5Util() {
    }

    /** Lower-case hex MD5 of the file, null when it cannot be read. */
    public static String fileMd5(File file) {
        // A directory or missing file gives null before any stream is opened.
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reads 8 KB at a time, so a large APK never sits whole in memory.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Only the len bytes just read count; the rest of the buffer holds older data.
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // & 0xff stops negative bytes from sign-extending and %02x pads, e.g. 0x0a gives
                // "0a", so the text is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any read or digest error gives null, the same as an unreadable file.
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
