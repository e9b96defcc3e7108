/*
 * Main-thread callbacks from a ContentLoader: one per load, with either the buffered body or the
 * exception.
 */
package com.telnetro.events;

import com.telnetro.loaders.ContentLoader;

import java.io.InputStream;

public interface ContentLoaderEvent {
	public void onContentLoaded(ContentLoader loader, InputStream content);
	public void onContentLoadError(ContentLoader loader, Exception error);
}
