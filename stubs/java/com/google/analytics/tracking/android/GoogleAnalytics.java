package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * STAND-IN for Google Analytics (an analytics service, not rebuilt here); see EasyTracker.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics _instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (_instance == null) _instance = new GoogleAnalytics();
		return _instance;
	}

	/**
	 * Ignored here; the real setDebug turns on debug logging.
	 */
	public void setDebug(boolean debug) {
	}
}
