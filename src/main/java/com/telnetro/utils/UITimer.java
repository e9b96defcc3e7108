/*
 * Schedules itself on the main looper in the constructor, so there is no start call; cancel
 * removes only this timer and does nothing once it has fired.
 */
package com.telnetro.utils;

import android.os.Handler;
import android.os.Looper;

import com.telnetro.events.UITimerEvent;

/**
 * Fires its event once on the UI thread after the given delay, unless cancelled first.
 */
public class UITimer implements Runnable {

	private final Handler _handler = new Handler(Looper.getMainLooper());
	private final UITimerEvent _event;

	public UITimer(UITimerEvent event, long millis) {
		_event = event;
		_handler.postDelayed(this, millis);
	}

	public void cancel() {
		_handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		_event.onFinished(this);
	}
}
