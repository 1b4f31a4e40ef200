/*
 * Builds endpoint URLs from integer type codes. `getUrl` maps codes 0 to 11 onto paths under
 * `pushHost` or `mainHost` plus `appName`, and delegates codes 7, 10 and 11 to `getCommandUrl`,
 * which uses a separate command host and `apiPrefix`. Each call reads `BrisatoConfig` and
 * overwrites the static host fields when `testServer` or `serverHost` is set. That change stays in
 * effect for later calls in the same process. Codes not listed return null.
 */
package com.brisato.lib.utils;

public final class NetUrls {
	private static String pushHost = "http://push.portal.example:8080/";
	private static String commandHost = "http://www.service.example:8080/";
	private static String fallbackHost = "http://203.0.113.16:80/";
	private static String appName = "PushPortal";
	private static String apiPrefix = "Platform/";

	public static String getCommandUrl(int type) {
		String result = null;
		BrisatoConfig config = BrisatoConfig.getInstance();

		if (config.testServer) {
			commandHost = fallbackHost;
		}
		// Checked after `testServer`, so an explicit `serverHost` wins when both are set.
		if (config.serverHost != null) {
			commandHost = config.serverHost;
		}

		
		// Example: type 10 with no config overrides yields `commandHost +
		// "Platform/app/loadControllerKeyMap"`.
		switch (type) {
		case 7:
			result = commandHost + apiPrefix + "game/TouchSimulateCheckAction";
			break;
		case 10:
			result = commandHost + apiPrefix + "app/loadControllerKeyMap";
			break;
		case 11:
			result = commandHost + apiPrefix
					+ "app/CheckControllerKeyMapUpdateTimeAction";
			break;
		}
	
		return result;
	}

	private static String mainHost = "http://www.portal.example:8080/";
	private static String testHost = "http://test.service.example:8080/";

	/**
	 * An instance method, although it touches only static state and `BrisatoConfig`.
	 */
	public final String getUrl(int type) {
		String result = null;
		BrisatoConfig config = BrisatoConfig.getInstance();

		if (config.testServer) {
			mainHost = testHost;
			pushHost = testHost;
		}
		if (config.serverHost != null) {
			mainHost = config.serverHost;
			pushHost = config.serverHost;
		}
		
		switch (type) {
		case 0:
			result = mainHost + appName + "/checkpushmessage";
			break;
		case 1:
			result = pushHost + appName + "/getpushmessage";
			break;
		case 2:
			result = pushHost + appName + "/getpushimg";
			break;
		case 3:
			// Code 3 yields an empty string rather than null, unlike unknown codes.
			result = "";
			break;
		case 4:
			result = pushHost + appName + "/getpushbigimg";
			break;
		case 5:
			result = pushHost + appName + "/getCountId";
			break;
		case 6:
			result = pushHost + appName + "/addOperationRecord";
			break;
		case 7:
		case 10:
		case 11:
			result = getCommandUrl(type);
			break;
		case 8:
			result = pushHost + appName + "/checkIsOpen";
			break;
		case 9:
			result = pushHost + appName + "/findPlatformApkURL";
			break;
		}

		return result;
	}
}
