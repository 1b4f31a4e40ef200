/*
 * Static, stateless helpers for the updater. They parse an XML string into a DOM, launch the
 * package installer for an APK file, check connectivity and external storage, and clear, copy or
 * extract files. Each method stands alone, with no shared state or required call order.
 */
package cn.minelix.updateApk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Utils {

	/**
	 * Parses the string's UTF-8 bytes into a DOM; parse errors propagate to the caller.
	 */
	public static Document toDocument(String result) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// keep external entities out of the parsed document where the parser supports it
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not offer these features
		}
		return factory.newDocumentBuilder()
				.parse(new InputSource(new ByteArrayInputStream(result.getBytes("utf-8"))));
	}

	public static void installApp(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// This flag lets a context that is not an Activity start the installer activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	public static boolean isNetworkAvailable(Context context) {
		try {
			// With no active network, getActiveNetworkInfo returns null; the resulting exception
			// is caught and reported as false, like any other failure.
			return ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo().isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isWifiAvailable(Context context) {
		try {
			return ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Deletes every file below dir recursively but leaves the directories themselves, dir
	 * included, in place; a missing dir is a no-op.
	 */
	public static void emptyDir(File dir) {
		if (!dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				file.delete();
			} else {
				emptyDir(file);
			}
		}
	}

	/**
	 * A missing source returns without creating dst; an existing dst is truncated and overwritten.
	 */
	public static void copyFile(File src, File dst) throws Exception {
		if (src.exists()) {
			try (FileChannel input = new FileInputStream(src).getChannel();
					FileChannel output = new FileOutputStream(dst).getChannel()) {
				input.transferTo(0, input.size(), output);
			}
		}
	}

	public static void unZip(File zipFile, String folderPath) throws Exception {
		ZipFile zfile = null;
		try {
			zfile = new ZipFile(zipFile);
			Enumeration<?> entries = zfile.entries();
			ZipEntry entry = null;
			BufferedOutputStream bos = null;
			BufferedInputStream bis = null;
			byte[] buffer = new byte[4096];
			while (entries.hasMoreElements()) {
				entry = (ZipEntry) entries.nextElement();
				File dstFile = new File(folderPath, entry.getName());
				// Comparing canonical paths catches entry names with ".." that would resolve
				// outside folderPath. The first such entry aborts with a SecurityException, and
				// entries extracted before it stay on disk.
				if (!dstFile.getCanonicalPath().startsWith(new File(folderPath).getCanonicalPath() + File.separator)) {
					throw new SecurityException("Entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					if (!dstFile.exists()) {
						dstFile.mkdirs();
					}
				} else {
					try {
						// Parent directories are created because an archive may list files without
						// separate directory entries.
						dstFile.getParentFile().mkdirs();
						bos = new BufferedOutputStream(new FileOutputStream(
								dstFile));
						bis = new BufferedInputStream(zfile.getInputStream(entry));
						int len;
						while ((len = bis.read(buffer)) != -1) {
							bos.write(buffer, 0, len);
						}
					} finally {
						if (bos != null) bos.close();
						if (bis != null) bis.close();
					}
				}
			}
		} finally {
			zfile.close();
		}
	}

	/**
	 * Returns 0 when the app's package has no resource of that name and type.
	 */
	public static int findResId(Context context, String resDirName, String name) {
		return context.getResources().getIdentifier(name, resDirName,
				context.getPackageName());
	}
}
