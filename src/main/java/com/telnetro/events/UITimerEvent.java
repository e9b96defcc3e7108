/*
 * Callback that a UITimer makes on the main thread when it fires.
 */
package com.telnetro.events;

import com.telnetro.utils.UITimer;

public interface UITimerEvent {
	public void onFinished(UITimer timer);
}
