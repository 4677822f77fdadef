/*
 * Stand-in for Google Analytics v2's EasyTracker, which no registry serves. It sends nothing
 * anywhere: the tracker writes each event to the log (tag "EasyTracker"), and the activity calls
 * only remember the current context.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();
	private Context mContext;

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void activityStart(Activity activity) {
		setContext(activity);
	}

	public void activityStop(Activity activity) {
		if (mContext == activity) {
			mContext = null;
		}
	}

	public static class Tracker {
		public void trackEvent(String category, String action, String label, Long value) {
			Log.i("EasyTracker", category + " / " + action + " / " + label + " / " + value);
		}
	}
}
