/*
 * Maps one attendee row of the calendar provider to public fields, tied to its ESCalendarEvent for
 * the event id, the owner address and the ContentResolver. createFromCursor fills it from a query
 * row, getContentValues turns it back into columns, and update writes a chosen subset of those
 * columns to the row with this id.
 */
package com.telnetro.providers.calendars;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;

import java.util.Arrays;

/**
 * One attendee row of an event.
 */
public class ESCalendarEventAttendee {

	/**
	 * Provider column names and status values that callers can use without importing
	 * CalendarContract.
	 */
	public static final String CALENDARCONTRACT_ATTENDEE_EVENT_ID = Attendees.EVENT_ID;
	public static final String CALENDARCONTRACT_ATTENDEE_STATUS = Attendees.ATTENDEE_STATUS;

	public static final int CALENDARCONTRACT_ATTENDEE_STATUS_ACCEPTED = Attendees.ATTENDEE_STATUS_ACCEPTED;
	public static final int CALENDARCONTRACT_ATTENDEE_STATUS_DECLINED = Attendees.ATTENDEE_STATUS_DECLINED;
	public static final int CALENDARCONTRACT_ATTENDEE_STATUS_TENTATIVE = Attendees.ATTENDEE_STATUS_TENTATIVE;

	public int id = 0;
	public String email = null;
	/**
	 * A new attendee starts with no response and the plain attendee relationship.
	 */
	public int status = Attendees.ATTENDEE_STATUS_NONE;
	public int relationship = Attendees.RELATIONSHIP_ATTENDEE;
	public ESCalendarEvent event = null;

	public static Uri getAttendeesURI() {
		return Attendees.CONTENT_URI;
	}

	public static ESCalendarEventAttendee createFromCursor(ESCalendarEvent event, Cursor cursor) {
		ESCalendarEventAttendee a = new ESCalendarEventAttendee();
		a.event = event;
		// The cursor must be on a row and must hold _ID, ATTENDEE_EMAIL, ATTENDEE_STATUS and
		// ATTENDEE_RELATIONSHIP.
		a.id = cursor.getInt(cursor.getColumnIndex(Attendees._ID));
		a.email = cursor.getString(cursor.getColumnIndex(Attendees.ATTENDEE_EMAIL));
		a.status = cursor.getInt(cursor.getColumnIndex(Attendees.ATTENDEE_STATUS));
		a.relationship = cursor.getInt(cursor.getColumnIndex(Attendees.ATTENDEE_RELATIONSHIP));
		return a;
	}

	/**
	 * The attendee whose address is the event's owner account is the user.
	 */
	public boolean isMe() {
		// False when either is null; the match is exact and case-sensitive.
		return email != null && event != null && email.equals(event.owner);
	}

	public boolean isOrganizer() {
		return relationship == Attendees.RELATIONSHIP_ORGANIZER;
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(Attendees.EVENT_ID, event.id);
		values.put(Attendees.ATTENDEE_EMAIL, email);
		values.put(Attendees.ATTENDEE_STATUS, status);
		values.put(Attendees.ATTENDEE_RELATIONSHIP, relationship);
		return values;
	}

	/**
	 * Writes only the listed fields to attendees/<id>.
	 */
	public void update(String[] fields) {
		ContentValues values = getContentValues();
		// Field names are column names such as CALENDARCONTRACT_ATTENDEE_STATUS; only names among
		// the four columns written above take effect.
		values.keySet().retainAll(Arrays.asList(fields));
		event.getContentResolver().update(ContentUris.withAppendedId(getAttendeesURI(), id), values, null, null);
	}
}
