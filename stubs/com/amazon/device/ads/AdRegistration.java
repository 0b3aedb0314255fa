package com.amazon.device.ads;

/**
 * Stand-in for the ad service's library: the ad service is not rebuilt. Keeps the app key and the
 * testing and logging flags for this process.
 */
public class AdRegistration {
	static String sAppKey;
	static boolean sTesting;
	static boolean sLogging;

	public static void setAppKey(String appKey) {
		sAppKey = appKey;
	}

	public static void enableTesting(boolean testing) {
		sTesting = testing;
	}

	public static void enableLogging(boolean logging) {
		sLogging = logging;
	}

	/**
	 * A fixed string here, unlike the library's own version.
	 */
	public static String getVersion() {
		return "ads-stand-in-1.0";
	}
}
