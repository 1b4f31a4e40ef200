package com.brisato.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

/**
 * Entry point of the push and recommendation service.
 */
public final class BrisatoRecomd {
	private BrisatoRecomd() {
	}

	/**
	 * A new push service client for the context (the game's activity); the caller keeps it and
	 * calls exit when done.
	 */
	public static BrisatoRecomdService getBrisatoRecomdService(Context context) {
		// Each call builds a fresh client; nothing is cached, so keep the one you got and exit it.
		return new PushManager(context);
	}

	/**
	 * An explicit intent for the service of the package that answers the action, or null when the
	 * package has none.
	 */
	public static Intent getIntentServiceByName(Context context, String action, String pkg) {
		// Asks for every service that answers the action, in any package, then keeps the one in
		// pkg.
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(new Intent(action), 0);
		if (services == null)
			return null;
		for (ResolveInfo info : services) {
			// The first service of pkg wins; further services of that package are ignored.
			if (info.serviceInfo != null && TextUtils.equals(info.serviceInfo.packageName, pkg))
				return new Intent(action).setClassName(pkg, info.serviceInfo.name);
		}
		return null;
	}
}
