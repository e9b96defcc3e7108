/*
 * Maps one reminder row of the calendar provider: getContentURI and getArguments give the table
 * and projection for a query, createWithCursor reads one row, and getContentValues builds the row
 * to write for its event.
 */
package com.telnetro.providers.calendars;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Reminders;

/**
 * A reminder of an event, the given number of minutes before its start.
 */
public class ESCalendarEventAlert {

	public ESCalendarEvent event;
	public long minutes = 0;

	public ESCalendarEventAlert(ESCalendarEvent event) {
		this.event = event;
	}

	public static Uri getContentURI() {
		return Reminders.CONTENT_URI;
	}

	public static String[] getArguments() {
		return new String[] { Reminders._ID, Reminders.EVENT_ID, Reminders.MINUTES, Reminders.METHOD };
	}

	public static ESCalendarEventAlert createWithCursor(ESCalendarEvent event, Cursor cursor) {
		ESCalendarEventAlert a = new ESCalendarEventAlert(event);
		// Only MINUTES is read; the cursor must be on a row and must hold that column.
		a.minutes = cursor.getLong(cursor.getColumnIndex(Reminders.MINUTES));
		return a;
	}

	@Override
	public ESCalendarEventAlert clone() {
		ESCalendarEventAlert a = new ESCalendarEventAlert(event);
		a.minutes = minutes;
		return a;
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(Reminders.EVENT_ID, event.id);
		values.put(Reminders.MINUTES, minutes);
		// The method is always an alert, whatever the row that was read held.
		values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
		return values;
	}
}
