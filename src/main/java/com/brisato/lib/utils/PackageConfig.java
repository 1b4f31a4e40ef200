package com.brisato.lib.utils;

import android.os.Bundle;

/**
 * A package the push service checks for, with its channel, class version and version code; built
 * from a Bundle with the keys "pkg", "channel", "vid" and "apkcode".
 */
public final class PackageConfig {
	public String packageName;
	public String channelCode;
	public int versionId;
	public int apkCode;

	public PackageConfig(Bundle b) {
		// A missing key gives a null string or 0; a null bundle throws.
		packageName = b.getString("pkg");
		channelCode = b.getString("channel");
		versionId = b.getInt("vid");
		apkCode = b.getInt("apkcode");
	}
}
