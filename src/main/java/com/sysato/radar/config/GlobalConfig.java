package com.sysato.radar.config;

/**
 * App-wide settings: the crash report and update id, and the radar server's addresses.
 */
public class GlobalConfig {

	/** HockeyApp app id of the crash reports and the update check. */
	private static final String APP_ID_LIVE = "5d0c2b7e9a4f4c31b8e6a0d2f7c91e43";

	/**
	 * The radar server's base address, from the system property "radar.server". By default the
	 * server runs on this machine.
	 */
	private static String getServer() {
		return System.getProperty("radar.server", "http://localhost:8089");
	}

	public static String getAppIdLive() {
		return APP_ID_LIVE;
	}

	/** JSON of the land's real radar frames (products[3].layers). */
	public static String getLandReal(int land) {
		return getServer() + "/" + land + "/real.json";
	}

	/** JSON of the land's forecast frames (products[1].layers). */
	public static String getLandForecast(int land) {
		return getServer() + "/" + land + "/forecast.json";
	}
}
