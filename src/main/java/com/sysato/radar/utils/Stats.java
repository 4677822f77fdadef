/*
 * Sends an analytics event through EasyTracker unless the user has switched statistics off in the
 * app's private preferences.
 */
package com.sysato.radar.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.analytics.tracking.android.EasyTracker;

public class Stats {

    public static final String PREFS_NAME = "NiederPrefs";
    /**
     * Shared static flag, overwritten on every trackEvent call with the current preference value.
     */
    private static boolean analytics;
	
	public static void trackEvent(String category, String action, String label, long value, Context con) {
		SharedPreferences prefs = con.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// The key defaults to true, so events are tracked until "stats" is stored as false.
		analytics = prefs.getBoolean("stats", true);
		if (analytics) {
			EasyTracker.getTracker().trackEvent(category, action, label, value);
		}
	}
}
