package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for Google Analytics' EasyTracker (an analytics service, not rebuilt here): page views
 * and activity starts are only written to the log.
 */
public class EasyTracker {

	private static EasyTracker _instance;

	public static synchronized EasyTracker getInstance() {
		if (_instance == null) _instance = new EasyTracker();
		return _instance;
	}

	public static EasyTracker getTracker() {
		return getInstance();
	}

	public void setContext(Context context) {
	}

	/**
	 * This only logs; the real EasyTracker sends the activity start to Google Analytics.
	 */
	public void activityStart(Activity activity) {
		Log.d("analytics", "start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d("analytics", "stop " + activity.getClass().getSimpleName());
	}

	public void sendView(String screen) {
		Log.d("analytics", "view " + screen);
	}
}
