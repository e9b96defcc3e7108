/*
 * Fetches a URL on a new thread that the constructor starts, and posts one result to a
 * ContentLoaderEvent on the main looper, so listeners may update views. Each loader serves one
 * request and cannot be cancelled; the loader itself is handed back with the result. Any
 * exception, from a malformed URL to a failed read, goes to onContentLoadError.
 */
package com.telnetro.loaders;

import android.os.Handler;
import android.os.Looper;

import com.telnetro.events.ContentLoaderEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL on a worker thread and reports on the UI thread. The content is read in full
 * first, so the stream handed over stays readable after the callback returns.
 */
public class ContentLoader {

	public ContentLoader(final String url, final ContentLoaderEvent event) {
		// Bound to the main looper rather than the caller's, so the constructor may run on any
		// thread.
		final Handler handler = new Handler(Looper.getMainLooper());

		new Thread() {
			public void run() {
				try {
					final InputStream content = _load(url);
					handler.post(new Runnable() {
						public void run() {
							event.onContentLoaded(ContentLoader.this, content);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						public void run() {
							event.onContentLoadError(ContentLoader.this, e);
						}
					});
				}
			}
		}.start();
	}

	private static InputStream _load(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// getInputStream throws for an error status, so only a served body is reported as loaded
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			return new ByteArrayInputStream(out.toByteArray());
		} finally {
			connection.disconnect();
		}
	}
}
