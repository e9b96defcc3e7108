package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * STAND-IN for Google Cloud Messaging's client (push sign-up is Google's service and is not
 * rebuilt here): register hands out a new registration id for a sender, unregister forgets it.
 * No message ever arrives.
 */
public class GoogleCloudMessaging {

	private static GoogleCloudMessaging _instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (_instance == null) _instance = new GoogleCloudMessaging();
		return _instance;
	}

	/**
	 * Makes a random id locally; the real register gets one from Google's servers.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) throw new IOException("MISSING_SENDER");
		return "stub-" + UUID.randomUUID();
	}

	public void unregister() throws IOException {
	}
}
