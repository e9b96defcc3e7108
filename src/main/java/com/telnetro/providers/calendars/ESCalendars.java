/*
 * Gives the calendars table URI: CalendarContract's constant from API 14 on, and the literal
 * provider URI before that.
 */
package com.telnetro.providers.calendars;

import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

public class ESCalendars {

	public static Uri getCalendarURI() {
		return (Build.VERSION.SDK_INT >= 14) ? CalendarContract.Calendars.CONTENT_URI : Uri.parse("content://com.android.calendar/calendars");
	}
}
