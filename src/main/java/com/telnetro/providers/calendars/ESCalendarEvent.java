/*
 * Models one calendar event stored in the Android calendar content provider, and converts it to
 * and from provider rows, ICS text and an XML property list string. Column names and status codes
 * are chosen by API level, so devices below API 14 use literal names for the older provider.
 * createWithCursor reads a row whose columns getArguments lists. getContentValues builds the
 * values that update and delete write, filtered through a field list. Attendees, alerts, the
 * parsed recurrence rule and the begin and end Calendars are cached lazily in private fields, and
 * methods that change provider rows or dates reset the matching cache.
 */
package com.telnetro.providers.calendars;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.util.Log;

import com.telnetro.utils.ArrayUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(14)
public class ESCalendarEvent {

	public final static int AVAILABILITY_BUSY = ESCalendarEvent.IS_LEGACY ? 0 : CalendarContract.Events.AVAILABILITY_BUSY;
	public final static int AVAILABILITY_FREE = ESCalendarEvent.IS_LEGACY ? 1 : CalendarContract.Events.AVAILABILITY_FREE;
	public final static int AVAILABILITY_TENTATIVE = ESCalendarEvent.IS_LEGACY ? 2 : CalendarContract.Events.AVAILABILITY_TENTATIVE;

	/**
	 * True below API 14, where CalendarContract does not exist and the column names below fall
	 * back to literal strings. IS_LEGACY15 gates the allowed-availability column, which appears at
	 * API 15.
	 */
	public static final boolean IS_LEGACY = android.os.Build.VERSION.SDK_INT < 14;
	public static final boolean IS_LEGACY13 = android.os.Build.VERSION.SDK_INT < 13;
	public static final boolean IS_LEGACY15 = android.os.Build.VERSION.SDK_INT < 15;

	/**
	 * Each name pairs a literal column name for the older provider with the CalendarContract
	 * constant. getArguments, createWithCursor and getContentValues all key on these same strings,
	 * so changing one changes the projection, the reads and the writes together.
	 */
	public static String CALENDARCONTRACT_EVENT_COLOR = IS_LEGACY ? "color" : "eventColor";
	public static String CALENDARCONTRACT_EVENT_ID = IS_LEGACY ? "event_id" : Instances.EVENT_ID;
	public static String CALENDARCONTRACT_INSTANCE_BEGIN = IS_LEGACY ? "begin" : Instances.BEGIN;
	public static String CALENDARCONTRACT_EVENT_DTSTART = IS_LEGACY ? "dtstart" : Events.DTSTART;
	public static String CALENDARCONTRACT_EVENT_DTEND = IS_LEGACY ? "dtend" : Events.DTEND;
	public static String CALENDARCONTRACT_INSTANCE_END = IS_LEGACY ? "end" : Instances.END;
	public static String CALENDARCONTRACT_EVENT_TITLE = IS_LEGACY ? "title" : Events.TITLE;
	public static String CALENDARCONTRACT_EVENT_CALENDAR_ID = IS_LEGACY ? "calendar_id" : Events.CALENDAR_ID;
	public static String CALENDARCONTRACT_EVENT_ALL_DAY = IS_LEGACY ? "allDay" : Events.ALL_DAY;
	public static String CALENDARCONTRACT_EVENT_DESCRIPTION = IS_LEGACY ? "description" : Events.DESCRIPTION;
	public static String CALENDARCONTRACT_EVENT_LOCATION = IS_LEGACY ? "eventLocation" : Events.EVENT_LOCATION;
	public static String CALENDARCONTRACT_EVENT_ORGANIZER = IS_LEGACY ? "organizer" : Events.ORGANIZER;
	public static String CALENDARCONTRACT_EVENT_OWNER_ACCOUNT = IS_LEGACY ? "ownerAccount" : Events.OWNER_ACCOUNT;
	public static String CALENDARCONTRACT_EVENT_GUESTS_CAN_MODIFY = IS_LEGACY ? "guestsCanModify" : Events.GUESTS_CAN_MODIFY;
	public static String CALENDARCONTRACT_EVENT_GUESTS_CAN_INVITE_OTHERS = IS_LEGACY ? "guestsCanInviteOthers" : Events.GUESTS_CAN_INVITE_OTHERS;
	public static String CALENDARCONTRACT_EVENT_GUESTS_CAN_SEE_GUESTS = IS_LEGACY ? "guestsCanSeeGuests" : Events.GUESTS_CAN_SEE_GUESTS;
	public static String CALENDARCONTRACT_EVENT_TIMEZONE = IS_LEGACY ? "eventTimezone" : Events.EVENT_TIMEZONE;
	public static String CALENDARCONTRACT_EVENT_DURATION = IS_LEGACY ? "duration" : Events.DURATION;
	public static String CALENDARCONTRACT_EVENT_RRULE = IS_LEGACY ? "rrule" : Events.RRULE;
	public static String CALENDARCONTRACT_INSTANCE_ID = IS_LEGACY ? "_id" : Instances._ID;
	public static String CALENDARCONTRACT_EVENT_RDATE = IS_LEGACY ? "rdate" : Events.RDATE;
	/**
	 * Read as an int by createWithCursor and used as the parent row id of an exception.
	 */
	public static String CALENDARCONTRACT_EVENT_ORIGINAL_ID = IS_LEGACY ? "originalEvent" : "original_id";
	public static String CALENDARCONTRACT_EVENT_ORIGINAL_INSTANCE_TIME = IS_LEGACY ? "originalInstanceTime" : Events.ORIGINAL_INSTANCE_TIME;
	public static String CALENDARCONTRACT_EVENT_HAS_ALARM = IS_LEGACY ? "hasAlarm" : Events.HAS_ALARM;
	public static String CALENDARCONTRACT_EVENT_AVAILABILITY = IS_LEGACY ? "availability" : Events.AVAILABILITY;
	public static String CALENDARCONTRACT_EVENT_DELETED = IS_LEGACY ? "deleted" : Events.DELETED;
	public static String CALENDARCONTRACT_EVENT_OWNER_ATTENDEE_STATUS = IS_LEGACY ? "selfAttendeeStatus" : Events.SELF_ATTENDEE_STATUS;
	public static String CALENDARCONTRACT_EVENT_STATUS = IS_LEGACY ? "eventStatus" : Events.STATUS;
	/**
	 * Switches on IS_LEGACY15 rather than IS_LEGACY, because this column first exists at API 15.
	 */
	public static String CALENDARCONTRACT_EVENT_ALLOWED_AVAILABILITIES = IS_LEGACY15 ? "allowedAvailability" : Events.ALLOWED_AVAILABILITY;
	public static String CALENDARCONTRACT_EVENT_SYNC_DATA1 = IS_LEGACY? "_sync_local_id" : Events.SYNC_DATA1;
	public static String CALENDARCONTRACT_EVENT_ACCESS_LEVEL = IS_LEGACY ? "accessLevel" : Events.ACCESS_LEVEL;

	public static final int STATUS_CONFIRMED = IS_LEGACY ? 1 : Events.STATUS_CONFIRMED;
	public static final int STATUS_CANCELLED = IS_LEGACY ? 2 : Events.STATUS_CANCELED;
	public static final int STATUS_TENTATIVE = IS_LEGACY ? 0 : Events.STATUS_TENTATIVE;

	public static final int ACCESS_LEVEL_DEFAULT = IS_LEGACY ? 1 : Events.ACCESS_DEFAULT;
	public static final int ACCESS_LEVEL_PRIVATE = IS_LEGACY ? 2 : Events.ACCESS_PRIVATE;
	public static final int ACCESS_LEVEL_PUBLIC = IS_LEGACY ? 1 : Events.ACCESS_PUBLIC;

	// ===== DATA

	public int id;
	/**
	 * Row id from the Instances table. It stays 0 for events not read from instance rows, and
	 * makeException resets it to 0.
	 */
	public int instanceID = 0;
	public String title;
	public Date startTime = null;
	public Date endTime = null;
	public Date originalStartTime = null;
	public String description;
	public String location = null;
	/**
	 * Access level written on insert and update. createWithCursor replaces it with the stored
	 * value.
	 */
	public int accessLevel = ACCESS_LEVEL_PRIVATE;
	/**
	 * Null until a constructor or cursor sets it. getContentValues fills it from the calendar or
	 * the device default, and forces UTC for all-day events, changing this field in place.
	 */
	public TimeZone timeZone = null;
	public boolean allDay = false;
	public boolean visibility = true;
	public int availability = AVAILABILITY_BUSY;
	public String organizer = null;
	/**
	 * Minutes taken off the shift that changeStartDate and changeEndDate apply to the other end of
	 * the event.
	 */
	public int travelTime = 0;
	public int status = STATUS_CONFIRMED;
	public int ownerAttendeeStatus = 0;
	public String owner = null;
	public boolean guestsCanModify = true;
	public boolean guestsCanSeeOthers = true;
	public boolean guestsCanInvite = true;

	/**
	 * Stored in the RDATE column as epoch milliseconds, and only for recurring events.
	 */
	public Date recurrenceDate = null;
	/**
	 * ICS-style duration text. calculateDuration always writes it as whole seconds, for example
	 * "P3600S".
	 */
	public String duration = null;
	/**
	 * A value above 0, together with a non-null originalEventStartTime, marks this event as an
	 * exception (see isException).
	 */
	public int originalEventID = 0;
	public Date originalEventStartTime = null;
	/**
	 * Taken from the ICS UID line and written back as UID by getICS.
	 */
	public String syncID = null;
	/**
	 * Raw recurrence text. getRecurrenceRule parses it only while _recurrenceRule is null, so
	 * later edits to this field are not seen until that cache is cleared.
	 */
	public String rrule = null;
	public boolean markAsDeleted = false;
	/**
	 * Gates both the alert query in getAlerts and the VALARM block in getICS.
	 */
	public boolean hasAlarm = false;

	public ESCalendar calendar;

	/**
	 * Grown one element at a time by createWithCursor from a comma-separated column.
	 */
	public int[] allowedAvailabilities = new int[] {};

	/**
	 * When set, getContentResolver uses this instead of the calendar's context resolver.
	 */
	public ContentResolver contentResolver = null;

	public boolean isClone = false;

	/**
	 * Filled only as a side effect of getAttendees loading the list.
	 */
	private ESCalendarEventAttendee _organizerAttendee = null;

	/**
	 * Null means not loaded yet. addAttendee, removeAttendee and resetAttendees set it back to
	 * null to force a fresh query.
	 */
	private ArrayList<ESCalendarEventAttendee> _attendees = null;

	/**
	 * Leaves calendar, timeZone and owner null. createWithICS builds events this way.
	 */
	public ESCalendarEvent()
	{

	}

	/**
	 * The calendar must be non-null, because its time zone and account are read here.
	 */
	public ESCalendarEvent(ESCalendar calendar)
	{
		this.calendar = calendar;
		this.timeZone = calendar.timeZone;
		this.owner = calendar.account;
	}

	/**
	 * Sets up an exception of originalEvent by copying only its id and start time; every other
	 * field keeps its default. originalEvent.startTime must be non-null.
	 */
	public ESCalendarEvent(ESCalendarEvent originalEvent)
	{
		this.originalEventID = originalEvent.id;
		this.originalEventStartTime = (Date)originalEvent.startTime.clone();
	}

	/**
	 * Turns this loaded occurrence into a new exception of itself. The old id must move into
	 * originalEventID before id is zeroed, so that an insert creates a new row. Clearing rrule and
	 * the parsed rule together makes isRecurring re-parse from null rather than from the old text.
	 */
	public void makeException()
	{
		this.originalEventID = this.id;
		this.status = STATUS_CONFIRMED;
		this.originalEventStartTime = (Date)startTime.clone();
		this.rrule = null;
		this.id = 0;
		this.instanceID = 0;
		this.setRecurrenceRule(null);
	}

	/**
	 * The calendar argument is used as scratch space and is changed in place when an all-day
	 * DTSTART is read. Keys outside the handled set, including BEGIN and END themselves, match the
	 * line pattern but are ignored.
	 */
	@SuppressLint("SimpleDateFormat")
	public static ESCalendarEvent createWithICS(String ics, Calendar calendar)
	{
		// CRLF, the line end RFC 5545 prescribes, is read as LF.
		ics = ics.replace("\r\n", "\n");
		// Each pass turns one space after each newline into nothing, so a continuation indented by
		// up to 11 spaces ends with one space. For example "\n   x" becomes "\n  x", then "\n x",
		// and the unfolding step below leaves "x".
		int counter = 10;
		while (counter-- > 0)
		{
			ics = ics.replace("\n  ", "\n ");
		}
		// Unfold continued lines
		ics = ics.replace("\n ", "");
		
		// The first VEVENT block is read; text around it, such as a VCALENDAR wrapper or a trailing
		// newline, is left aside. Without a block the method returns null.
		Pattern pattern = Pattern.compile("BEGIN:VEVENT(.+?)END:VEVENT", Pattern.MULTILINE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher(ics);
		if (matcher.find())
		{
			// group() includes the BEGIN:VEVENT and END:VEVENT lines themselves.
			ics = matcher.group();			
			ESCalendarEvent e = new ESCalendarEvent();
			for (String s : ics.split("\n"))
			{
				// The key may hold only letters, ';', '=' and '-', and it ends at the first colon.
				// For "DTSTART;VALUE=DATE:<yyyyMMdd>", baseKey is "DTSTART;VALUE=DATE" and key is
				// "DTSTART". A parameter value with digits, '/' or other characters fails the
				// match, and the whole line is skipped.
				pattern = Pattern.compile("([a-zA-Z;=-]+):(.+?)", Pattern.MULTILINE | Pattern.DOTALL);
				matcher = pattern.matcher(s);
				if ((matcher.matches()) && (matcher.groupCount() == 2))
				{
					String baseKey = matcher.group(1);
					String key = baseKey.split(";")[0];
					// Turns the two-character sequence backslash-n back into a newline, reversing
					// the escaping that getICS applies to SUMMARY and DESCRIPTION.
					String val = matcher.group(2).replace("\\n", "\n");

					if (key.equals("RRULE"))
					{
						e.rrule = val;
					}
					else if ((key.equals("DTSTART")) || (key.equals("DTEND")))
					{
						Date d = null;
						// Date-only values are parsed in the device's default zone, giving local
						// midnight. A failed parse leaves d null.
						if ((baseKey.equals("DTSTART;VALUE=DATE")) || (baseKey.equals("DTEND;VALUE=DATE")))
						{
							e.allDay = true;
							try
							{
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
								d = sdf.parse(val);
							}
							catch (ParseException ex)
							{
								Log.e("ecal", "allDay.SimpleDateFormat.exception: " + ex.toString());
							}
						}
						else if ((baseKey.equals("DTSTART;VALUE=DATE-TIME")) || (baseKey.equals("DTEND;VALUE=DATE-TIME")) || (baseKey.equals("DTSTART")) || (baseKey.equals("DTEND")))
						{
							try
							{
								// The 'Z' is a literal in the pattern, so only UTC times that end
								// in Z parse. Anything else is logged and leaves d null, which
								// sets startTime or endTime to null.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
								sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
								d = sdf.parse(val);
							}
							catch (ParseException ex)
							{
								Log.e("ecal", "withTime.SimpleDateFormat.exception: " + ex.toString());
							}
						}
						else
						{
							// Text with another parameter is read as epoch milliseconds;
							// non-numeric text throws NumberFormatException out of this method.
							d = new Date(Long.parseLong(val));
						}
						if (key.equals("DTSTART"))
						{
							e.startTime = d;
							// An all-day start also sets endTime to one day later through
							// setDates, which rewrites calendar in place; a DTEND line after this
							// overrides that end, one before it is lost.
							if (e.allDay)
							{
								calendar.setTimeInMillis(d.getTime());
								// Cloned so that adding a day moves only the end, not the calendar
								// that holds the start.
								Calendar endCalendar = (Calendar)calendar.clone();
								endCalendar.add(Calendar.DAY_OF_YEAR, 1);
								e.setDates(calendar, endCalendar);
							}
						}
						else
						{
							e.endTime = d;
						}
					}
					else if (key.equals("LOCATION"))
					{
						e.location = val;
					}
					else if (key.equals("UID"))
					{
						e.syncID = val;
					}
					else if (key.equals("DURATION"))
					{
						e.duration = val;
					}
					else if (key.equals("SUMMARY"))
					{
						e.title = val;
					}
					else if (key.equals("DESCRIPTION"))
					{
						e.description = val;
					}
					else if (key.equals("DELETED"))
					{
						e.markAsDeleted = true;
					}
				}
			}
			// Without a DTEND the end is the start plus the DURATION. The duration is then
			// replaced with end minus start in seconds, so the start must be set by now.
			if (e.endTime == null && e.duration != null)
			{
				// For example, DURATION "PT1H30M" gives 5400 seconds, and endTime becomes start
				// plus 5,400,000 ms.
				e.endTime = new Date(e.startTime.getTime() + getDurationFromICSText(e.duration) * 1000L);
			}
			// startTime and endTime must both be set here. For example, a start at 09:00 and an
			// end at 10:30 give "P5400S".
			e.calculateDuration();
			return e;
		}

		return null;
	}

	/**
	 * The cursor must sit on a row that has the columns from getArguments. The calendar must be
	 * non-null, because the constructor reads it.
	 */
	public static ESCalendarEvent createWithCursor(Cursor cursor, ESCalendar calendar)
	{
		ESCalendarEvent e = new ESCalendarEvent(calendar);		
		// The event id column is optional. Without it, id stays 0.
		if (cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ID) > -1)
		{
			e.id = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ID));
		}
		e.title = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_TITLE));
		e.allDay = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ALL_DAY)) != 0;

		String tz = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_TIMEZONE));
		if (tz != null)
		{
			e.timeZone = TimeZone.getTimeZone(tz);
		}

		e.description = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_DESCRIPTION));
		e.status = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_STATUS));
		e.accessLevel = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ACCESS_LEVEL));
		e.location = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_LOCATION));
		e.organizer = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ORGANIZER));
		e.owner = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_OWNER_ACCOUNT));
		e.ownerAttendeeStatus = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_OWNER_ATTENDEE_STATUS));
		// The guest flags count as true only when the value is exactly 1, whereas allDay counts
		// any non-zero value.
		e.guestsCanModify = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_GUESTS_CAN_MODIFY)) == 1;
		e.guestsCanInvite = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_GUESTS_CAN_INVITE_OTHERS)) == 1;
		e.guestsCanSeeOthers = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_GUESTS_CAN_SEE_GUESTS)) == 1;
		e.rrule = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_RRULE));
		e.instanceID = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_INSTANCE_ID));

		// Only a positive value counts. Otherwise recurrenceDate stays null, and the same applies
		// to the original instance time below.
		if (cursor.getLong(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_RDATE)) > 0)
		{
			e.recurrenceDate = new Date(cursor.getLong(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_RDATE)));
		}
		e.originalEventID = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ORIGINAL_ID));

		if (cursor.getLong(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ORIGINAL_INSTANCE_TIME)) > 0)
		{
			e.originalEventStartTime = new Date(cursor.getLong(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ORIGINAL_INSTANCE_TIME)));
		}
		e.hasAlarm = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_HAS_ALARM)) == 1;
		if (Build.VERSION.SDK_INT >= 14)
		{
			e.availability = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_AVAILABILITY));
			// getArguments asks for allowed availabilities from API 15 only
			if (!IS_LEGACY15) for (String s : cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ALLOWED_AVAILABILITIES)).split(","))
			{
				// An empty column splits to a single empty string, which is skipped here, so the
				// array stays empty.
				if (s.length() != 0) 
				{
					e.allowedAvailabilities = ArrayUtils.addElementToIntegerArray(e.allowedAvailabilities, Integer.parseInt(s));
				}
			}
		}
		
		// Checked through getString, because getInt cannot tell a null column from 0. Setting the
		// top byte forces full alpha, for example 0x3366cc becomes 0xff3366cc. setColor then drops
		// the value if it equals the calendar color.
		if (cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_COLOR)) != null)
		{
			e.setColor(cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_COLOR)) | 0xff000000);
		}

		// Instance rows carry the occurrence's begin time. Plain event rows fall back to DTSTART.
		int col = cursor.getColumnIndex(CALENDARCONTRACT_INSTANCE_BEGIN);
		if (col == -1)
			col = cursor.getColumnIndex(CALENDARCONTRACT_EVENT_DTSTART);
		
		// Truncates to whole minutes. For example, 90,061,500 ms becomes 90,060,000 ms.
		long start = (long) (Math.floor(cursor.getLong(col) / (1000 * 60)) * (1000 * 60));
		e.startTime = new Date(start); 
		
		e.duration = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_DURATION));
		col = cursor.getColumnIndex(CALENDARCONTRACT_INSTANCE_END);
		if (col == -1)
			col = cursor.getColumnIndex(CALENDARCONTRACT_EVENT_DTEND);
		// For a recurring event the DTEND column is null, so getLong gives 0 here.
		long end = (long) (Math.floor(cursor.getLong(col) / (1000 * 60)) * (1000 * 60));
		// getDuration() is in seconds
		if (end == 0 && e.isRecurring())
			end = start + e.getDuration() * 1000L;
		e.endTime = new Date(end);
		return e;
	}

	/**
	 * For a recurring instance, reloads the base event by id through the calendar and carries this
	 * event's duration over to it. Otherwise, or when the lookup returns null, it returns this
	 * event.
	 */
	public ESCalendarEvent getFirstOccurrence()
	{
		if (isRecurring() && calendar != null)
		{
			ESCalendarEvent tmp = calendar.getEvent(id);
			if (tmp != null)
			{
				tmp.duration = duration;
				return tmp;
			}
		}
		return this;
	}

	public static Uri getInstanceURI()
	{
		// Below API 14 these literal URIs address the older provider that the legacy column names
		// belong to.
		return (Build.VERSION.SDK_INT >= 14) ? Instances.CONTENT_URI : Uri.parse("content://com.android.calendar/instances/when");
	}

	public static Uri getInstanceExceptionUri()
	{
		return (Build.VERSION.SDK_INT >= 14) ? Events.CONTENT_EXCEPTION_URI : Uri.parse("content://com.android.calendar/exception");
	}

	public static Uri getEventURI()
	{
		return (Build.VERSION.SDK_INT >= 14) ? Events.CONTENT_URI : Uri.parse("content://com.android.calendar/events");
	}

	// --
	@Override
	public String toString()
	{
		// Calling getBeginDateCalendar and getEndDateCalendar here builds and caches those
		// Calendars as a side effect.
		return "<ESCalendarEvent> [" + this.id + ":" + this.instanceID + "] " + 
		this.title + " / " + this.description + " (" + this.getBeginDateCalendar().get(Calendar.DAY_OF_MONTH) + ", " + this.getBeginDateCalendar().getTime().toString() + " - " + this.getEndDateCalendar().getTime().toString() + "), syncID: " + syncID + ", status = " + this.status + ", organizer = " + this.organizer + ", owner = " + this.owner + ", attendeestatus = " + this.ownerAttendeeStatus;
	}

	public ContentResolver getContentResolver()
	{
		// Null when neither an explicit resolver nor a calendar is present.
		return (contentResolver != null) ? contentResolver : ((calendar == null) ? null : calendar.getContext().getContentResolver());
	}

	/**
	 * The new event is bound to the same calendar object, which must be non-null. Fields not
	 * assigned here, such as hasAlarm, availability, accessLevel, organizer, syncID, rrule and
	 * instanceID, keep their defaults or constructor values in the clone.
	 */
	@Override
	public ESCalendarEvent clone()
	{
		ESCalendarEvent e = new ESCalendarEvent(calendar);
		e.title = title;
		e.location = location;
		e.description = description;
		e.isClone = true;
		if (startTime != null)
		{
			e.startTime = (Date)startTime.clone();
		}
		if (endTime != null)
		{
			e.endTime = (Date)endTime.clone();
		}
		if (timeZone != null)
		{
			e.timeZone = (TimeZone)timeZone.clone();
		}
		// getAlerts may query the provider first. Each alert is cloned, so the copy holds separate
		// alert objects.
		for (ESCalendarEventAlert a : getAlerts())
		{
			e.addAlertObject(a.clone());
		}
		e.allDay = allDay;
		e.status = status;
		e.visibility = visibility;
		e.owner = owner;
		e.guestsCanInvite = guestsCanInvite;
		e.guestsCanSeeOthers = guestsCanSeeOthers;
		// Copied only when the event has its own color. Otherwise the clone also inherits the
		// calendar color.
		if (_color != NO_COLOR)
		{
			e.setColor(getColor());
		}
		e.guestsCanModify = guestsCanModify;
		e.recurrenceDate = recurrenceDate;
		e.duration = duration;
		e.id = id;
		e.originalEventID = originalEventID;
		if (originalEventStartTime != null)
		{
			e.originalEventStartTime = (Date)originalEventStartTime.clone();
		}
		// Rebuilt from the rule's string form, so the clone's rule is a separate object.
		// getRecurrenceRule must return non-null here.
		e.setRecurrenceRule(new ESCalendarEventRecurrenceRule(this.getRecurrenceRule().toString()));
		return e;
	}

	/**
	 * Produces an unsaved, non-recurring event that no longer points at an original event.
	 */
	public ESCalendarEvent copy()
	{
		ESCalendarEvent e = clone();
		e.setRecurrenceRule(null);
		e.rrule = null;
		e.originalEventID = 0;
		e.originalEventStartTime = null;
		// A new event, so clearing alerts leaves the original's rows alone
		e.id = 0;
		// With false, alerts are kept in memory only. hasAlarm ends false because addAlertObject
		// does not set it again.
		e.updateAlertsFromLocalArray(false);
		return e;
	}

	/**
	 * The projection for event and instance queries. createWithCursor looks up each of these
	 * columns by name.
	 */
	public static String[] getArguments()
	{
		String[] a = {
				CALENDARCONTRACT_EVENT_ID,
				CALENDARCONTRACT_INSTANCE_BEGIN, CALENDARCONTRACT_INSTANCE_END,
				CALENDARCONTRACT_EVENT_COLOR, CALENDARCONTRACT_EVENT_TITLE,
				CALENDARCONTRACT_EVENT_STATUS, CALENDARCONTRACT_EVENT_CALENDAR_ID,
				CALENDARCONTRACT_EVENT_ALL_DAY,
				CALENDARCONTRACT_EVENT_DESCRIPTION,
				CALENDARCONTRACT_EVENT_LOCATION,
				CALENDARCONTRACT_EVENT_ORGANIZER,
				CALENDARCONTRACT_EVENT_GUESTS_CAN_MODIFY,
				CALENDARCONTRACT_EVENT_GUESTS_CAN_INVITE_OTHERS,
				CALENDARCONTRACT_EVENT_GUESTS_CAN_SEE_GUESTS,
				CALENDARCONTRACT_EVENT_TIMEZONE,
				CALENDARCONTRACT_EVENT_DURATION, CALENDARCONTRACT_EVENT_RRULE,
				CALENDARCONTRACT_INSTANCE_ID, CALENDARCONTRACT_EVENT_RDATE, CALENDARCONTRACT_EVENT_ACCESS_LEVEL,
				CALENDARCONTRACT_EVENT_ORIGINAL_ID,
				CALENDARCONTRACT_EVENT_ORIGINAL_INSTANCE_TIME,
				CALENDARCONTRACT_EVENT_HAS_ALARM,
				CALENDARCONTRACT_EVENT_DTEND,
				CALENDARCONTRACT_EVENT_DTSTART,
				CALENDARCONTRACT_EVENT_OWNER_ACCOUNT,
				CALENDARCONTRACT_EVENT_OWNER_ATTENDEE_STATUS };
		// The availability columns are appended at the end only on API levels that have them,
		// matching the API checks in createWithCursor.
		if (!IS_LEGACY)
		{
			a = ArrayUtils.addElementToStringArray(a, CALENDARCONTRACT_EVENT_AVAILABILITY);
			if (!IS_LEGACY15)
				a = ArrayUtils.addElementToStringArray(a, CALENDARCONTRACT_EVENT_ALLOWED_AVAILABILITIES);
		}
		return a;
	}

	/**
	 * The calendar must be non-null. A read-only calendar always wins, local calendars are always
	 * editable, and otherwise an event with attendees is editable only when we are its organizer.
	 */
	public boolean isEditable()
	{
		if (!calendar.isEditable())
		{
			return false;
		}

		if (calendar.getIsLocal())
		{
			return true;
		}

		if (hasAttendees() && !areWeOrganizer())
		{
			return false;
		}

		return true;
	}

	public ESCalendarEventAttendee getOrganizer()
	{
		// Called for its side effect of setting _organizerAttendee, which stays null when no
		// attendee is organizer.
		getAttendees();
		return _organizerAttendee;
	}

	/**
	 * getAttendees is called twice, but the second call returns the cached list without another
	 * query.
	 */
	public ESCalendarEventAttendee getSelfAttendee()
	{
		if (getAttendees() != null)
		{
			for (ESCalendarEventAttendee a : getAttendees())
			{
				if (a.isMe())
				{
					return a;
				}
			}
		}
		return null;
	}

	public boolean areWeOrganizer()
	{
		// A null organizer counts as ours. calendar.ownerAccount must be non-null when an
		// organizer is set.
		return calendar != null && !calendar.getIsLocal() && hasAttendees() && (organizer == null || calendar.ownerAccount.equals(organizer));
	}

	public void resetAttendees()
	{
		this._attendees = null;
	}

	/**
	 * Loaded once per cache reset, also setting _organizerAttendee. The self attendee's status is
	 * derived from the event status (cancelled to declined, confirmed to accepted, tentative to
	 * tentative), overriding the stored value in memory only.
	 */
	public ArrayList<ESCalendarEventAttendee> getAttendees()
	{
		if (this._attendees == null)
		{
			_attendees = new ArrayList<ESCalendarEventAttendee>();
			// The event id is an int, so it is concatenated straight into the selection.
			Cursor cursor = this.getContentResolver().query(ESCalendarEventAttendee.getAttendeesURI(),
			null,
			ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_EVENT_ID + "=" + this.id,
			null,
			null);
			// On an empty result, isAfterLast is already true after moveToFirst, so the list stays
			// empty and _organizerAttendee is unchanged.
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				final ESCalendarEventAttendee attendee = ESCalendarEventAttendee.createFromCursor(this, cursor);
				if (attendee.isOrganizer())
				{
					_organizerAttendee = attendee;
				}
				if (attendee.isMe())
				{
					if (this.status == STATUS_CANCELLED)
					{
						attendee.status = ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_DECLINED;
					}
					else if (this.status == STATUS_CONFIRMED)
					{
						attendee.status = ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_ACCEPTED;
					}
					else if (this.status == STATUS_TENTATIVE)
					{
						attendee.status = ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_TENTATIVE;
					}
				}
				_attendees.add(attendee);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return _attendees;
	}

	public void changeAttendees(ArrayList<ESCalendarEventAttendee> attendees)
	{
		// removeAttendee only drops the cache reference, so storedAttendees keeps the list as loaded before
		// any change and stays valid for both loops. Attendees match by email, which must be
		// non-null.
		ArrayList<ESCalendarEventAttendee> storedAttendees = getAttendees();
		// First pass: stored attendees whose email is absent from the new list are deleted. For
		// example, stored {a, b} with new {b, c} removes a, adds c, and leaves b untouched.
		for (ESCalendarEventAttendee a : storedAttendees)
		{
			boolean found = false;
			for (ESCalendarEventAttendee other : attendees)
			{
				if (a.email.equals(other.email))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				removeAttendee(a);
			}
		}
		// Second pass: entries of the new list with no stored email match are inserted, after
		// setting their event to this one.
		for (ESCalendarEventAttendee a : attendees)
		{
			boolean found = false;
			for (ESCalendarEventAttendee other : storedAttendees)
			{
				if (a.email.equals(other.email))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				addAttendee(a);
			}
		}
	}

	/**
	 * Writes only the status column of the event row, then gives the self attendee the matching
	 * status and writes that row's status column. A status outside the three known codes still
	 * updates the event, but leaves the attendee's status as loaded.
	 */
	public void setSelfAttendeeStatus(int newStatus)
	{
		this.status = newStatus;
		String[] fields =
		{ CALENDARCONTRACT_EVENT_STATUS };
		update(fields);
		if (getSelfAttendee() != null)
		{
			if (newStatus == STATUS_CANCELLED)
			{
				getSelfAttendee().status = ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_DECLINED;
			}
			else
			if (newStatus == STATUS_CONFIRMED)
			{
				getSelfAttendee().status = ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_ACCEPTED;
			}
			else if (newStatus == STATUS_TENTATIVE)
			{
				getSelfAttendee().status = ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_TENTATIVE;
			}			
			String[] fields2 =
			{ ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS };
			getSelfAttendee().update(fields2);
		}
	}

	public void addAttendee(ESCalendarEventAttendee attendee)
	{
		this._attendees = null;
		attendee.event = this;
		// The new attendee's id comes from the last path segment of the inserted row's URI.
		Uri uri = getContentResolver().insert(ESCalendarEventAttendee.getAttendeesURI(), attendee.getContentValues());
		attendee.id = Integer.parseInt(uri.getLastPathSegment());
	}

	public void removeAttendee(ESCalendarEventAttendee attendee)
	{
		this._attendees = null;
		Uri.Builder uri = ESCalendarEventAttendee.getAttendeesURI().buildUpon();
		// Deletes by row id, so attendee.id must be the stored id.
		ContentUris.appendId(uri, attendee.id);
		this.getContentResolver().delete(uri.build(), null, null);
	}

	/**
	 * Local calendars never report attendees here. A list holding only ourselves counts as none,
	 * so one attendee who isMe gives false, and two attendees give true.
	 */
	public boolean hasAttendees()
	{
		if ((calendar == null) || (!calendar.getIsLocal()))
		{
			ArrayList<ESCalendarEventAttendee> attendees = getAttendees();
			if (attendees.size() == 1)
			{
				ESCalendarEventAttendee a = attendees.get(0);
				if (a.isMe())
				{
					return false;
				}
			}
			return (attendees.size() > 0);
		}
		return false;
	}

	/**
	 * Holds NO_COLOR when the event has no color of its own and shows its calendar's color.
	 */
	public int _color = NO_COLOR;
	public static final int NO_COLOR = -20000000;

	/**
	 * Location, notes and title are HTML-encoded. The time zone id and organizer are inserted as
	 * they are. timeZone must be non-null.
	 */
	@SuppressLint("SimpleDateFormat")
	public String getPlist()
	{
		String ret = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		ret += "<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n";
		ret += "<plist version=\"1.0\">\n";

		ret += "<dict>\n";
		ret += "<key>allDay</key>\n<" + (allDay ? "true" : "false") + "/>\n";

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (allDay)
		{
			// All-day dates are UTC midnights
			df = new SimpleDateFormat("yyyy-MM-dd");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		if (startTime != null)
		{
			ret += "<key>startDate</key>\n<date>" + df.format(this.startTime) + "</date>\n";
		}

		if (endTime != null)
		{
			ret += "<key>endDate</key>\n<date>" + df.format(this.endTime) + "</date>\n";
		}

		if (this.location != null && this.location.length() > 0)
		{
			ret += "<key>location</key>\n<string>" + TextUtils.htmlEncode(this.location) + "</string>\n";
		}

		if (this.description != null && this.description.length() > 0)
		{
			ret += "<key>notes</key>\n<string>" + TextUtils.htmlEncode(this.description) + "</string>\n";
		}

		ret += "<key>timeZone</key>\n<string>" + this.timeZone.getID() + "</string>\n";

		if (organizer != null)
		{
			ret += "<key>organizer</key>\n<string>" + organizer + "</string>\n";
		}

		ret += "<key>title</key>\n<string>" + TextUtils.htmlEncode(this.title) + "</string>\n";

		if (hasColor())
		{
			// Writes the low 24 bits as six hex digits, for example 0xff3366cc becomes "3366CC".
			ret += "<key>color</key>\n<string>" + String.format("%06X", 0xffffff & this.getColor()) + "</string>\n";
		}

		if (this.isRecurring())
		{
			ret += "<key>recurrenceRule</key>\n<string>" + this.getRecurrenceRule().toString() + "</string>\n";
		}

		ret += "</dict>\n</plist>";
		return ret;
	}

	/**
	 * Builds one VEVENT, optionally wrapped in a VCALENDAR. Lines end with LF alone, which
	 * createWithICS also accepts.
	 */
	@SuppressLint("SimpleDateFormat")
	public String getICS(boolean addCalendar)
	{
		String ics = "";

		if (addCalendar)
		{
			ics += "BEGIN:VCALENDAR\n";
			ics += "CALSCALE:GREGORIAN\n";
			ics += "VERSION:2.0\n";
			ics += "METHOD:PUBLISH\n";
			ics += "PRODID:-//examplevendor//WeekCalendar 1.0//EN\n";
			// timeZone must be non-null when the wrapper is requested.
			ics += "X-WR-TIMEZONE:" + timeZone.getID() + "\n";

			// The same color is written under three vendor-specific X- properties.
			if (hasColor())
			{
				ics += "X-APPLE-CALENDAR-COLOR:" + String.format("#%06X", 0xffffff & this.getColor()) + "\n";
				ics += "X-OUTLOOK-COLOR:" + String.format("#%06X", 0xffffff & this.getColor()) + "\n";
				ics += "X-FUNAMBOL-COLOR:" + String.format("#%06X", 0xffffff & this.getColor()) + "\n";
			}
		}

		ics += "BEGIN:VEVENT\n";
		ics += "TRANSP:OPAQUE\n";
		ics += "SUMMARY:" + this.title.replace("\n", "\\n") + "\n";
		if (syncID != null)
		{
			ics += "UID:" + syncID + "\n";
		}

		if (this.description != null && this.description.length() > 0)
		{
			ics += "DESCRIPTION:" + this.description.replace("\n", "\\n") + "\n";
		}

		if (this.location != null && this.location.length() > 0)
		{
			ics += "LOCATION:" + this.location + "\n";
		}

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

		if (allDay)
		{
			ics += "X-FUNAMBOL-ALLDAY:1\n";
			ics += "X-MICROSOFT-CDO-ALLDAYEVENT:TRUE\n";
			df = new SimpleDateFormat("yyyyMMdd");
			// All-day dates are UTC midnights
			df.setTimeZone(TimeZone.getTimeZone("UTC"));

			ics += "DTSTART;VALUE=DATE:" + df.format(this.startTime) + "\n";
			// A recurring event gets no DTEND. Its length goes into the DURATION line below
			// instead.
			if (!isRecurring())
			{
				ics += "DTEND;VALUE=DATE:" + df.format(this.endTime) + "\n";
			}
		}
		else
		{
			ics += "X-FUNAMBOL-ALLDAY:0\n";
			ics += "X-MICROSOFT-CDO-ALLDAYEVENT:FALSE\n";
			df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			ics += "DTSTART;VALUE=DATE-TIME:" + df.format(this.startTime) + "\n";
			if (!isRecurring())
			{
				ics += "DTEND;VALUE=DATE-TIME:" + df.format(this.endTime) + "\n";
			}
		}

		// FREEBUSY uses the formatter chosen above, so an all-day event gets a date-only period.
		// endTime must be non-null here even for recurring events.
		if (this.availability == ESCalendarEvent.AVAILABILITY_FREE)
		{
			ics += "X-MICROSOFT-CDO-BUSYSTATUS:FREE\n";
			ics += "FREEBUSY;FBTYPE=FREE:" + df.format(this.startTime) + "/" + df.format(this.endTime) + "\n";
		}
		else if (this.availability == ESCalendarEvent.AVAILABILITY_BUSY)
		{
			ics += "X-MICROSOFT-CDO-BUSYSTATUS:BUSY\n";
			ics += "FREEBUSY;FBTYPE=BUSY:" + df.format(this.startTime) + "/" + df.format(this.endTime) + "\n";
		}
		else if (this.availability == ESCalendarEvent.AVAILABILITY_TENTATIVE)
		{
			ics += "X-MICROSOFT-CDO-BUSYSTATUS:BUSY-TENTATIVE\n";
			ics += "FREEBUSY;FBTYPE=BUSY-TENTATIVE:" + df.format(this.startTime) + "/" + df.format(this.endTime) + "\n";
		}

		if (this.isRecurring())
		{
			ics += "RRULE:" + this.getRecurrenceRule().toString() + "\n";
			// The length in seconds, for example 5400 seconds gives "DURATION:P5400S".
			ics += "DURATION:P" + getDuration() + "S\n";
		}

		// Every alert becomes a TRIGGER and ACTION pair inside one VALARM block.
		if (this.hasAlarm)
		{
			ics += "BEGIN:VALARM\n";
			for (ESCalendarEventAlert r : getAlerts())
			{
				// Positive minutes give a trigger before the start, for example 15 gives "-PT15M".
				// Negative minutes keep their own sign, for example -5 gives "PT-5M".
				String before = "-";
				if (r.minutes < 0)
				{
					before = "";
				}
				ics += "TRIGGER:" + before + "PT" + r.minutes + "M\n";
				ics += "ACTION:DISPLAY\n";
			}

			ics += "END:VALARM\n";
		}
		ics += "END:VEVENT\n";
		if (addCalendar)
		{
			ics += "END:VCALENDAR";
		}
		return ics;
	}

	public void setColor(int value)
	{
		// Passing the calendar's own color records NO_COLOR, so the event keeps inheriting the
		// calendar color when that changes.
		_color = (calendar != null && calendar.color == value) ? NO_COLOR : value;
	}

	public int getColor()
	{
		// A color whose R, G and B product reaches 235³ = 12,977,875 is replaced by light grey.
		// For example, (240, 240, 230) gives 13,248,000 and is replaced, while (240, 240, 220)
		// gives 12,672,000 and is kept.
		int clr = hasColor() ? _color : ((calendar == null) ? NO_COLOR : calendar.color);
		int product = Color.red(clr) * Color.green(clr) * Color.blue(clr);
		if (product >= 235*235*235)
		{
			clr = Color.parseColor("#e6e6e6");		
		}
		return clr;
	}

	public boolean hasColor()
	{
		return _color != NO_COLOR;
	}

	public ContentValues getContentValues()
	{
		return getContentValues(false);
	}

	public ContentValues getContentValues(boolean edit)
	{
		return getContentValues(edit, getArguments());
	}

	/**
	 * Only columns named in fields are written (see _putValue). As a side effect, timeZone is
	 * filled in and set to UTC for all-day events, and a null calendar time zone is set to the
	 * device default.
	 */
	public ContentValues getContentValues(boolean edit, String[] fields)
	{
		ContentValues values = new ContentValues();
		if (timeZone == null)
		{
			if (calendar != null)
			{
				if (calendar.timeZone == null)
				{
					calendar.timeZone = TimeZone.getDefault();					
				}
				timeZone = calendar.timeZone;
			}
			else
			{
				timeZone = TimeZone.getDefault();
			}
		}
		if (allDay)
		{
			timeZone = TimeZone.getTimeZone("UTC");
		}

		_putValue(values, CALENDARCONTRACT_EVENT_STATUS, "" + status, fields);

		// Inserting an exception writes only its status and original instance time. A missing
		// original time is taken from startTime.
		if (isException() && !edit)
		{
			if (originalEventStartTime == null)
			{
				originalEventStartTime = (Date)startTime.clone();
			}
			_putValue(values, CALENDARCONTRACT_EVENT_ORIGINAL_INSTANCE_TIME, "" + originalEventStartTime.getTime(), fields);
			return values;
		}

		_putValue(values, CALENDARCONTRACT_EVENT_ALL_DAY, allDay ? "1" : "0", fields);
		
		_putValue(values, CALENDARCONTRACT_EVENT_DESCRIPTION, description, fields);
		_putValue(values, CALENDARCONTRACT_EVENT_TITLE, title, fields);
		_putValue(values, CALENDARCONTRACT_EVENT_DTSTART, "" + this.startTime.getTime(), fields);
		_putValue(values, CALENDARCONTRACT_EVENT_LOCATION, location, fields);
		_putValue(values, CALENDARCONTRACT_EVENT_HAS_ALARM, hasAlarm ? "1" : "0", fields);
		_putValue(values, CALENDARCONTRACT_EVENT_ACCESS_LEVEL, "" + accessLevel, fields);

		// Written only when fields names the deleted column. getArguments leaves it out, so
		// update() never sets it, while delete(false), whose list holds only that column, does.
		if (edit)
		{
			_putValue(values, CALENDARCONTRACT_EVENT_DELETED, "1", fields);
		}
		
		if (isException())
		{
			if (!edit)
			{
				_putValue(values, CALENDARCONTRACT_EVENT_ORIGINAL_INSTANCE_TIME, "" + originalEventStartTime.getTime(), fields);
			}
			// When an exception is edited, it stores a fixed end and clears the duration.
			if (edit)
			{
				_putValue(values, CALENDARCONTRACT_EVENT_DTEND, "" + endTime.getTime(), fields);
				_putValue(values, CALENDARCONTRACT_EVENT_DURATION, null, fields);
			}
		}
		else
		{
			if (calendar != null)
			{
				_putValue(values, CALENDARCONTRACT_EVENT_CALENDAR_ID, "" + calendar.id, fields);
			}
			// Recurring rows carry RRULE and DURATION with a null DTEND. Single rows carry DTEND
			// and null out RRULE, DURATION and RDATE.
			if (isRecurring())
			{
				_putValue(values, CALENDARCONTRACT_EVENT_RRULE, getRecurrenceRule().toString(), fields);
				if (recurrenceDate != null)
				{
					_putValue(values, CALENDARCONTRACT_EVENT_RDATE, "" + recurrenceDate.getTime(), fields);
				}
				_putValue(values, CALENDARCONTRACT_EVENT_DURATION, duration, fields);
				_putValue(values, CALENDARCONTRACT_EVENT_DTEND, null, fields);
			}
			else
			{
				_putValue(values, CALENDARCONTRACT_EVENT_RRULE, null, fields);
				_putValue(values, CALENDARCONTRACT_EVENT_DURATION, null, fields);
				_putValue(values, CALENDARCONTRACT_EVENT_RDATE, null, fields);
				_putValue(values, CALENDARCONTRACT_EVENT_DTEND, "" + endTime.getTime(), fields);
			}
		}

		// Sent only when inserting an event that is not an exception.
		if ((!edit) && (!isException()))
		{
			_putValue(values, CALENDARCONTRACT_EVENT_OWNER_ATTENDEE_STATUS, "" + ownerAttendeeStatus, fields);
		}

		_putValue(values, CALENDARCONTRACT_EVENT_TIMEZONE, timeZone.getID(), fields);
		_putValue(values, CALENDARCONTRACT_EVENT_ORGANIZER, organizer, fields);	
		_putValue(values, CALENDARCONTRACT_EVENT_GUESTS_CAN_INVITE_OTHERS, this.guestsCanInvite ? "1" : "0", fields);
		_putValue(values, CALENDARCONTRACT_EVENT_GUESTS_CAN_MODIFY, this.guestsCanModify ? "1" : "0", fields);
		_putValue(values, CALENDARCONTRACT_EVENT_GUESTS_CAN_SEE_GUESTS, this.guestsCanSeeOthers ? "1" : "0", fields);
		_putValue(values, CALENDARCONTRACT_EVENT_AVAILABILITY, "" + this.availability, fields);

		// On edits, a missing own color clears the stored override by writing null.
		if (!(IS_LEGACY))
		{
			if (hasColor())
			{
				_putValue(values, CALENDARCONTRACT_EVENT_COLOR, "" + getColor(), fields);
			}
			else if (edit)
			{
				_putValue(values, CALENDARCONTRACT_EVENT_COLOR, null, fields);
			}
		}
		return values;
	}

	/**
	 * Does nothing when key or fields is null, or when fields does not list key. A null value is
	 * stored as an explicit NULL, which clears the column on update.
	 */
	private void _putValue(ContentValues values, String key, String value, String[] fields)
	{
		if (key == null)
		{
			return;
		}
		if (fields == null)
		{
			return;
		}
		List<String> fieldslist = Arrays.asList(fields);
		if (!fieldslist.contains(key))
		{
			return;
		}
		if (value == null)
		{
			values.putNull(key);
		}
		else
		{
			values.put(key, value);
		}
	}

	/**
	 * Also takes the owner from the calendar's ownerAccount. timeZone is left unchanged.
	 */
	public void setCalendar(ESCalendar calendar)
	{
		this.calendar = calendar;
		this.owner = calendar.ownerAccount;
	}

	public void update(String[] fields)
	{
		// edit is true, and the row is addressed by this.id appended to the events URI.
		ContentValues values = getContentValues(true, fields);
		Uri.Builder builder = getEventURI().buildUpon();
		ContentUris.appendId(builder, this.id);
		getContentResolver().update(builder.build(), values, null, null);
	}

	public void update()
	{
		update(getArguments());
	}

	public void delete()
	{
		delete(false);
	}

	/**
	 * A soft delete only marks the row through update. A hard delete removes it: exceptions
	 * through the exception URI, and other events by id with a bound argument.
	 */
	public void delete(boolean hardDelete)
	{
		if (!hardDelete)
		{
			String[] fields =
			{ CALENDARCONTRACT_EVENT_DELETED };
			this.update(fields);
		}
		else
		{
			Uri uri;
			String where = null;
			String[] whereargs = null;
			if (this.isException())
			{
				// content://com.android.calendar/exception/<original id>/<exception id>
				Uri.Builder urib = getInstanceExceptionUri().buildUpon();
				urib.appendPath(String.valueOf(this.originalEventID));
				urib.appendPath(String.valueOf(this.id));
				uri = urib.build();
			}
			else
			{
				uri = getEventURI();
				whereargs = new String[]{String.valueOf(this.id)};
				if (android.os.Build.VERSION.SDK_INT >= 14)
				{
					where = Events._ID + "=?";
				}
				else
				{
					where = "_id=?";
				}
			}
			getContentResolver().delete(uri, where, whereargs);
		}
	}

	public boolean showAsAllDay()
	{
		// Also true for timed events longer than 24 hours. Exactly 24 hours does not count.
		return allDay ? true : this.isDurationLongerThen24Hours();
	}

	// ==== DURATION
	public boolean isDurationLongerThen24Hours()
	{
		// startTime must be non-null whenever endTime is set.
		return ((endTime != null) && ((endTime.getTime() - startTime.getTime()) > 1000 * 60 * 60 * 24));
	}

	/**
	 * Creates the duration text first if it is absent. For example, a start and end two hours
	 * apart give "P7200S", which returns 7200.
	 */
	public int getDuration()
	{
		if (this.duration == null)
		{
			this.calculateDuration();
		}
		return getDurationFromICSText(duration);
	}

	// Returns the duration in seconds
	public static int getDurationFromICSText(String t)
	{
		int val = 0;
		try
		{
			Pattern pattern = Pattern.compile("([0-9]{1,})(W|D|H|M|S)", Pattern.DOTALL);
			Matcher matcher = pattern.matcher(t);

			while (matcher.find())
			{
				if (matcher.groupCount() == 2)
				{
					String k = matcher.group(2);
					int v = Integer.parseInt(matcher.group(1));
					if (k.equals("W"))
					{
						val += v * 60 * 60 * 24 * 7;
						continue;
					}
					if (k.equals("D"))
					{
						val += v * 60 * 60 * 24;
						continue;
					}
					if (k.equals("H"))
					{
						val += v * 60 * 60;
						continue;
					}
					if (k.equals("M"))
					{
						val += v * 60;
						continue;
					}
					if (k.equals("S"))
					{
						val += v;
						continue;
					}
				}
			}
			return val;
		}
		catch (Exception ex)
		{
		}
		return val;
	}

	// ==== DATE HANDLING
	private Calendar _beginCalendar = null;

	/**
	 * The Calendar fields are built once from the Date fields. Assigning startTime, endTime or
	 * originalEventStartTime directly does not refresh them, but setDates and setOriginalStartTime
	 * do.
	 */
	private Calendar _originalBeginCalendar = null;

	public Calendar getOriginalBeginDateCalendar()
	{
		if (_originalBeginCalendar == null)
		{
			_originalBeginCalendar = Calendar.getInstance();
			// Fills originalEventStartTime from startTime as a side effect when it is missing.
			if ((originalEventStartTime == null) && (startTime != null))
			{
				originalEventStartTime = (Date)startTime.clone();
			}
			if (originalEventStartTime != null)
			{
				_originalBeginCalendar.setTime(originalEventStartTime);
			}
			if (allDay)
			{
				_originalBeginCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
		}
		return _originalBeginCalendar;
	}

	public Calendar getBeginDateCalendar()
	{
		if (_beginCalendar == null)
		{
			_beginCalendar = Calendar.getInstance();
			if (startTime != null)
			{
				_beginCalendar.setTime(startTime);
			}
			// For all-day events, a UTC zone makes the field reads return the stored date instead
			// of the local one.
			if (allDay)
			{
				_beginCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
		}
		return _beginCalendar;
	}

	public void setOriginalStartTime(Date date)
	{
		originalEventStartTime = date;
		_originalBeginCalendar = null;
	}

	private Calendar _endCalendar = null;

	public Calendar getEndDateCalendar()
	{
		if (_endCalendar == null)
		{
			_endCalendar = Calendar.getInstance();
			if (endTime != null)
			{
				_endCalendar.setTime(endTime);
			}
			if (allDay)
			{
				_endCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
				// An all-day end is stored at the next midnight. Taking off one second makes it
				// read as 23:59:59 of the last day, so a one-day event ends on the day it starts.
				_endCalendar.add(Calendar.SECOND, -1);
			}
		}
		return _endCalendar;
	}

	/**
	 * Changes the passed Calendars in place, then caches clones of them, so later changes by the
	 * caller do not reach the cache. The duration is recomputed from the new dates.
	 */
	public void setDates(Calendar beginCal, Calendar endCal)
	{
		if (allDay)
		{
			// All day event makes no sense when time isn't set to 00:00:00..
			beginCal.set(Calendar.HOUR_OF_DAY, 0);
			beginCal.set(Calendar.MINUTE, 0);
			beginCal.setTimeZone(TimeZone.getTimeZone("UTC"));
			endCal.set(Calendar.HOUR_OF_DAY, 0);
			endCal.set(Calendar.MINUTE, 0);
			endCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		// Seconds and milliseconds are zeroed for every event, not only all-day ones.
		beginCal.set(Calendar.SECOND, 0);
		endCal.set(Calendar.SECOND, 0);
		beginCal.set(Calendar.MILLISECOND, 0);
		endCal.set(Calendar.MILLISECOND, 0);
		startTime = beginCal.getTime();
		endTime = endCal.getTime();
		_endCalendar = (Calendar)endCal.clone();
		_beginCalendar = (Calendar)beginCal.clone();
		calculateDuration();
	}

	public void calculateDuration()
	{
		// Whole seconds, truncated. For example, 90 minutes gives "P5400S". Both dates must be
		// non-null.
		long dur = endTime.getTime() - startTime.getTime();
		duration = "P" + (dur / 1000L) + "S";
	}

	/**
	 * Moves the end by the same number of minutes as the start, minus travelTime, so the length is
	 * kept. For example, 10:00 to 11:00 moved to 12:00 with travelTime 0 gives dif 120 and an end
	 * of 13:00.
	 */
	public void changeStartDate(Calendar cal)
	{
		long dif = (cal.getTime().getTime() - getBeginDateCalendar().getTime().getTime()) / (60000);
		dif -= travelTime; // Travel distance to move
		getEndDateCalendar().add(Calendar.MINUTE, (int)dif);
		// An all-day end read back a second before its midnight; setDates takes the midnight
		if (allDay) getEndDateCalendar().add(Calendar.SECOND, 1);
		setDates(cal, getEndDateCalendar());
	}

	public void changeEndDate(Calendar cal)
	{
		// Moves the begin by the same number of minutes as the end, so the event shifts instead of
		// changing length. For example, moving the end from 11:00 to 12:00 also moves the begin 60
		// minutes later.
		long dif = (cal.getTime().getTime() - getEndDateCalendar().getTime().getTime()) / (60000) - travelTime; // Travel distance
		getBeginDateCalendar().add(Calendar.MINUTE, (int)dif); // Change back
		setDates(getBeginDateCalendar(), cal);
	}

	// ==== ALERTS
	private ArrayList<ESCalendarEventAlert> _alerts = null;

	public ArrayList<ESCalendarEventAlert> getAlerts()
	{
		// Empty when hasAlarm is false or there is no calendar. The query uses the calendar's
		// context resolver directly, not getContentResolver.
		if (_alerts == null)
		{
			_alerts = new ArrayList<ESCalendarEventAlert>();
			if ((hasAlarm) && (calendar != null))
			{
				String where = CalendarContract.CalendarAlerts.EVENT_ID + " = ?";
				String[] args = new String[]
				{ "" + id };
				Cursor cursor = calendar.getContext().getContentResolver().query(ESCalendarEventAlert.getContentURI(), ESCalendarEventAlert.getArguments(), where, args, null);
				cursor.moveToFirst();
				for (int pos = 0; pos < cursor.getCount(); pos++)
				{
					_alerts.add(ESCalendarEventAlert.createWithCursor(this, cursor));
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		return _alerts;
	}

	/**
	 * Inserts the alert row right away. The returned alert is not added to the cached list, and
	 * hasAlarm changes only in memory until the event row is updated.
	 */
	public ESCalendarEventAlert addAlert(long minutes)
	{
		ESCalendarEventAlert a = new ESCalendarEventAlert(this);
		Log.d("hub", "Add alert: " + minutes);
		a.minutes = minutes;
		this.hasAlarm = true;
		getContentResolver().insert(ESCalendarEventAlert.getContentURI(), a.getContentValues());
		return a;
	}

	/**
	 * Memory only. Neither the provider nor hasAlarm is touched.
	 */
	public void addAlertObject(ESCalendarEventAlert a)
	{
		if (_alerts == null)
		{
			_alerts = new ArrayList<ESCalendarEventAlert>();
		}
		_alerts.add(a);
	}

	public void updateAlertsFromLocalArray()
	{
		updateAlertsFromLocalArray(true);
	}

	public void updateAlertsFromLocalArray(boolean addtodb)
	{
		@SuppressWarnings("unchecked")
		ArrayList<ESCalendarEventAlert> tmpAlerts = (ArrayList<ESCalendarEventAlert>)getAlerts().clone();
		clearAlerts();
		for (ESCalendarEventAlert a : tmpAlerts)
		{
			if (addtodb)
			{
				// addAlert inserts a row without filling the cache, which clearAlerts left null,
				// so the next getAlerts reads the new rows back from the provider.
				addAlert(a.minutes);
			}
			else
			{
				addAlertObject(a);
			}
		}
		tmpAlerts.clear();
	}

	/**
	 * Deletes every alert row whose event_id equals this event's id, then drops the cache.
	 */
	public void clearAlerts()
	{
		hasAlarm = false;
		String[] argsEvent = new String[]
		{ String.valueOf(id) };
		String whereEvent = "event_id=?";
		getContentResolver().delete(ESCalendarEventAlert.getContentURI(), whereEvent, argsEvent);
		if (_alerts != null)
		{
			_alerts.clear();
		}
		_alerts = null;
	}

	// ==== RECURRENCE
	private ESCalendarEventRecurrenceRule _recurrenceRule = null;

	public ESCalendarEventRecurrenceRule getRecurrenceRule()
	{
		// Parsed lazily from the rrule text. makeException and copy clear it so it can be parsed
		// again.
		if (this._recurrenceRule == null)
		{
			setRecurrenceRule(ESCalendarEventRecurrenceRule.createRuleFromRrule(rrule));
		}
		return this._recurrenceRule;
	}

	public void setRecurrenceRule(ESCalendarEventRecurrenceRule rrule)
	{
		this._recurrenceRule = rrule;
	}

	public boolean isException()
	{
		return (this.originalEventID > 0 && this.originalEventStartTime != null);
	}

	public boolean isRecurring()
	{
		return this.getRecurrenceRule() != null && this.getRecurrenceRule().isSet();
	}

	/**
	 * Removes the exception's row for good. It does nothing for an event that is not an exception.
	 */
	public void restoreException()
	{
		Log.v("hub", "restoreException()");
		if (isException())
		{
			delete(true);
		}
	}

	/**
	 * For a regular occurrence, a clone is turned into an exception of it and inserted through the
	 * calendar. The recursive call then takes the else branch, as long as this.id is positive, and
	 * marks that exception deleted.
	 */
	public void deleteInstance()
	{
		Log.v("hub", "deleteInstance()");
		if (!isException())
		{
			ESCalendarEvent e = this.clone();
			e.originalEventID = this.id;
			e.originalEventStartTime = (Date)startTime.clone();
			e.calendar.addEvent(e, true);
			e.deleteInstance();
		}
		else
		{
			delete(false);
		}
	}

	public static int countRecurEvents()
	{
		return 1;
	}

	// ===== destroy
	public void onDestroy()
	{
		this._recurrenceRule = null;
		this.startTime = null;
		this.endTime = null;
		this._beginCalendar = null;
		this._endCalendar = null;
		if (_alerts != null)
		{
			_alerts.clear();
		}
		_alerts = null;
		this.title = null;
		this.description = null;
		this.owner = null;
		this.organizer = null;
		calendar = null;
	}
}
