/*
 * Models one calendar of the Android calendar provider and moves it and its events into and out of
 * that provider. The column-name constants choose legacy or current provider names from the
 * ESCalendarEvent version flags, and getArguments assembles them into a query projection. A
 * calendar can be seeded from the header of an ICS feed. Its VEVENT blocks are turned into events
 * and inserted through addEvent. Selected calendar columns are written back through update, which
 * relies on getContentValues and _putValue to include only the requested columns.
 */
package com.telnetro.providers.calendars;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.telnetro.events.ESCalendarEventListener;
import com.telnetro.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ESCalendar {
	
	public static final String 	CALENDARCONTRACT_CALENDAR_NAME 					= "name";
	public static final String 	CALENDARCONTRACT_CALENDAR_DISPLAYNAME 			= ESCalendarEvent.IS_LEGACY ? "displayName" : "calendar_displayName";
	public static final String 	CALENDARCONTRACT_CALENDAR_ID 					= "_id";
	public static final String 	CALENDARCONTRACT_CALENDAR_ACCOUNT_NAME 			= ESCalendarEvent.IS_LEGACY ? "_sync_account" : "account_name";
	public static final String	CALENDARCONTRACT_CALENDAR_ACCOUNT_TYPE			= ESCalendarEvent.IS_LEGACY ? "_sync_account_type" : "account_type";
	public static final String	CALENDARCONTRACT_CALENDAR_IS_SYNCADAPTER		= "caller_is_syncadapter";
	
	// calendar settings
	public static final String 	CALENDARCONTRACT_CALENDAR_TIMEZONE 				= ESCalendarEvent.IS_LEGACY ? "timezone" : "calendar_timezone";
	public static final String 	CALENDARCONTRACT_CALENDAR_COLOR 				= ESCalendarEvent.IS_LEGACY ? "color" : "calendar_color";
	public static final String 	CALENDARCONTRACT_CALENDAR_OWNER_ACCOUNT 		= "ownerAccount";
	public static final String 	CALENDARCONTRACT_CALENDAR_ACCESS_LEVEL 			= ESCalendarEvent.IS_LEGACY ? "access_level" : "calendar_access_level";
	public static final String 	CALENDARCONTRACT_CALENDAR_SYNC_EVENTS 			= "sync_events";
	public static final String 	CALENDARCONTRACT_CALENDAR_SYNC1 				= ESCalendarEvent.IS_LEGACY ? "_sync_id" : "cal_sync1";
	/**
	 * This is null on the oldest legacy level; _putValue then skips the key and getArguments does
	 * not add it.
	 */
	public static final String 	CALENDARCONTRACT_CALENDAR_ALLOWED_AVAILABILITY	= ESCalendarEvent.IS_LEGACY15 ? null : "allowedAvailability";
	/**
	 * There are three possible column names: "hidden" on the oldest legacy level, "sync5" on other
	 * legacy levels, and "visible" otherwise.
	 */
	public static final String	CALENDARCONTRACT_CALENDAR_VISIBLE				= ESCalendarEvent.IS_LEGACY ? (ESCalendarEvent.IS_LEGACY13 ? "hidden" : "sync5") :
																					  "visible";
	
	Context _context = null;
	
	public int 		id = 0;
	/**
	 * accountType defaults to "LOCAL", which getIsLocal treats as a local calendar.
	 */
	public String 	name = null,
					account = null,
					accountType = "LOCAL",
					ownerAccount = null,
					url = null;
	
	public TimeZone timeZone = TimeZone.getDefault();
	public int color = ESCalendarEvent.NO_COLOR;
	public String sync1 = null;
	
	public boolean allDay = false;
	public int accessLevel = 0;
	
	/**
	 * Seconds between syncs. An ICS X-PUBLISHED-TTL duration replaces it, and a TTL that fails to
	 * parse keeps this value.
	 */
	public int syncInterval = 3600;
	
	public boolean syncEvents = false;

	public ESCalendarEventListener listener = null;
	
	/**
	 * Empty by default, in which case getAllowedAvailabilities returns null rather than an empty
	 * string.
	 */
	public int[] allowedAvailabilities = {};
	
	public boolean visible = true;
	
	public ESCalendar(Context context) {
		this._context = context;
		this._init();
	}
	public ESCalendar(Context context, int calendar_id) {
		this._context 	= context;
		this.id 		= calendar_id;
		
		this._init();
	}
	
	/**
	 * Reads only the calendar header. The text is split on newlines, and a line counts only if it
	 * is an uppercase hyphenated key, a colon, and a value filling the rest of the line, so
	 * property lines with parameters such as "DTSTART;TZID=..." never match. Parsing stops at the
	 * first BEGIN:VEVENT.
	 */
	public static ESCalendar createCalendarFromIcs(Context context, final String icsCalendar, final String account) {
		
		Log.i("calendarstore", "ICS: "+icsCalendar);
		
		final ESCalendar cal = new ESCalendar(context);
		
		cal.timeZone = TimeZone.getDefault();
		
		boolean foundColor = false;
		
		for( String line : icsCalendar.split("\n") ) {
			
			final Pattern pattern = Pattern.compile("([A-Z-]+):(.+?)", Pattern.DOTALL | Pattern.MULTILINE);
			final Matcher matcher = pattern.matcher(line);
			
			if( matcher.matches() && matcher.groupCount() == 2 ) {
				final String key 	= matcher.group(1), value = matcher.group(2).replace("\r", "");
				if( key.equals("BEGIN") && value.equals("VEVENT") ) {
					// we're starting the VEVENT. Bail.
					break;
				} else if( (key.equals("X-APPLE-CALENDAR-COLOR") || key.equals("X-OUTLOOK-COLOR") || key.equals("X-FUNAMBOL-COLOR")) && foundColor == false ) {
					
					// Only the first colour property found is used; later colour lines of any of
					// the three kinds are ignored.
					cal.color 	= Color.parseColor(value);
					foundColor 	= true;
				} else if( key.equals("X-WR-CALNAME") ) {
					cal.name = value;
				} else if( key.equals("X-PUBLISHED-TTL") ) {
					
					try {
						cal.syncInterval = ESCalendarEvent.getDurationFromICSText(value);
					} catch( Exception e ) { }
					
				} else if( key.equals("X-SYNC-URL") ) {
					cal.url = value;
				} else if( key.equals("X-WR-TIMEZONE") || key.equals("TZID") ) {
					// The named zone's own rules; an unknown name gives GMT under that name
					TimeZone timeZone = TimeZone.getTimeZone(value);
					// A later TZID or X-WR-TIMEZONE line replaces the zone chosen by an earlier
					// one.
					timeZone.setID(value);
					cal.timeZone = timeZone;
				}
			}
		}
		
		// The given account goes only into ownerAccount; the account field stays null.
		cal.ownerAccount = account;
		
		return cal;
		
	}
	
	private void _init() {
		// nothing to do here right now.
		return;
	}
	
	public boolean isEditable() {
		// Override access (400) and above count as editable. The default 0 is not.
		return this.accessLevel >= CalendarContract.Calendars.CAL_ACCESS_OVERRIDE;
	}
	
	public Context getContext() {
		return this._context;
	}
	
	/**
	 * Starts from ten base columns. The sync1 column is added whenever the provider is not legacy,
	 * and the allowed-availability column only when the provider is also not flagged IS_LEGACY15.
	 */
	public static String[] getArguments() {
		
		String[] args = {
			CALENDARCONTRACT_CALENDAR_ID,
			CALENDARCONTRACT_CALENDAR_DISPLAYNAME,
			CALENDARCONTRACT_CALENDAR_ACCOUNT_NAME,
			CALENDARCONTRACT_CALENDAR_TIMEZONE,
			CALENDARCONTRACT_CALENDAR_COLOR,
			CALENDARCONTRACT_CALENDAR_OWNER_ACCOUNT,
			CALENDARCONTRACT_CALENDAR_SYNC_EVENTS,
			CALENDARCONTRACT_CALENDAR_ACCESS_LEVEL,
			CALENDARCONTRACT_CALENDAR_ACCOUNT_TYPE,
			CALENDARCONTRACT_CALENDAR_VISIBLE
		};
		
		if( ESCalendarEvent.IS_LEGACY == false ) {
			
			args = ArrayUtils.addElementToStringArray(args, CALENDARCONTRACT_CALENDAR_SYNC1);
			
			if( ESCalendarEvent.IS_LEGACY15 == false ) {
				args = ArrayUtils.addElementToStringArray(args, CALENDARCONTRACT_CALENDAR_ALLOWED_AVAILABILITY);
			}
		}
		
		return args;
	}
	
	@Override
	public String toString() {
		return "<ESCalendar> ["+this.id+"] "+this.name+" ("+this.account+" : "+this.ownerAccount+", color = "+this.color+", visible = "+this.visible+", editable = "+this.isEditable()+", accessLevel = "+this.accessLevel+", account_type = "+this.accountType+", url = "+this.url+", syncinterval = "+this.syncInterval+" secs)";
	}
	
	public String getAllowedAvailabilities() {
		
		ArrayList<String> l = new ArrayList<String>();
		
		for( int id : this.allowedAvailabilities ) {
			l.add(id + "");
		}
		
		// Joins the ids with commas, so {1, 2} gives "1,2"; an empty array gives null.
		return l.size() == 0 ? null : TextUtils.join(",", l);
	}
	
	public int addEvent(ESCalendarEvent event) {
		return this.addEvent(event, false);
	}
	
	public int addEvent(ESCalendarEvent event, boolean isException) {
		return this.addEvent(event, isException, false);
	}
	
	/**
	 * The two shorter overloads call this with false for the missing flags. The event's timezone
	 * (when unset), owner and calendar are filled in before getContentValues builds the insert
	 * values. An exception is inserted under the instance-exception URI with the original event's
	 * id appended. If that insert or the id parse fails, event.id keeps its old value and update
	 * still runs. A normal insert takes its new id from the last path segment of the returned URI.
	 */
	public int addEvent(ESCalendarEvent event, boolean isException /* whether this event represents a change to a virtual event. */, boolean isSyncer) {
		
		if( event.timeZone == null ) event.timeZone = this.timeZone;
		event.owner 		= this.ownerAccount;
		event.calendar 		= this;
		
		ContentValues args = event.getContentValues();
		
		Log.i("ecal", "addEvent: args: "+args);
		
		if( isException == true ) {
			
			Uri.Builder eventUriBuilder = ESCalendarEvent.getInstanceExceptionUri().buildUpon();
			ContentUris.appendId(eventUriBuilder, event.originalEventID);
			
			try {
				Uri resultUri = this._context.getContentResolver().insert(eventUriBuilder.build(), args);
				event.id = Integer.parseInt(resultUri.getLastPathSegment());
			} catch( Exception e ) { }
			
			// force an update of the inserted exception
			event.update();
			
		} else {
			
			Uri uri = ESCalendarEvent.getEventURI();
			
			// Sync-adapter inserts also store the event's syncID and mark the request as coming
			// from a sync adapter for this calendar's account name and type.
			if( isSyncer == true ) {
				args.put(ESCalendarEvent.CALENDARCONTRACT_EVENT_SYNC_DATA1, event.syncID);
				
				uri = uri.buildUpon()
					.appendQueryParameter(CALENDARCONTRACT_CALENDAR_IS_SYNCADAPTER, "true")
					.appendQueryParameter(CALENDARCONTRACT_CALENDAR_ACCOUNT_NAME, this.account)
					.appendQueryParameter(CALENDARCONTRACT_CALENDAR_ACCOUNT_TYPE, this.accountType)
					.build();
			}
			
			Uri resultUri = this._context.getContentResolver().insert(uri, args);
			event.id = Integer.parseInt(resultUri.getLastPathSegment());
		}
		
		// The listener hears of the event only after its id is set, and on the exception path only
		// after update has run.
		if( this.listener != null ) this.listener.calendarEventAdded(this, event);
		
		return event.id;
	}
	
	/**
	 * Each lazily matched DOTALL block, from BEGIN:VEVENT to the nearest END:VEVENT with the
	 * markers included, is handed to createWithICS; blocks it rejects with null are dropped.
	 */
	public ArrayList<ESCalendarEvent> getCalendarEventsFromICS(final String ics, Calendar now) {
		
		ArrayList<ESCalendarEvent> 	list 		= new ArrayList<ESCalendarEvent>();
		final Pattern 				pattern 	= Pattern.compile("BEGIN:VEVENT(.+?)END:VEVENT", Pattern.DOTALL | Pattern.MULTILINE);
		
		final Matcher matcher = pattern.matcher(ics);
		
		// The count reported to the listener is taken over all blocks before parsing, so it can be
		// larger than the returned list. reset rewinds the matcher so the parse loop starts from
		// the beginning.
		if( this.listener != null ) {
			int counter = 0;
			while (matcher.find()) { 
				counter++;
			}
			
			this.listener.calendarEventsFound(this, counter);
			
			matcher.reset();
		}
		
		while (matcher.find()) {
			
			ESCalendarEvent event = ESCalendarEvent.createWithICS(matcher.group(), now);
			
			if( event != null ) list.add(event);
			
		}
		
		return list;
	}
	
	public void addEventsByIcs(final String icsEvent, Calendar now) {
		
		ArrayList<ESCalendarEvent> events = this.getCalendarEventsFromICS(icsEvent, now);
		
		for( ESCalendarEvent event : events ) {
			
			Log.i("calendarstore", "add event from ics: "+event.toString());
			
			// Each event is inserted as a sync adapter, so its syncID is stored along with it.
			this.addEvent(event, false, true);
		}
	}
	
	public void setVisibility(boolean visible) {
		
		this.visible = visible;
		
		// Only the visibility column is written; getContentValues leaves the other columns out.
		this.update(new String[] {
			CALENDARCONTRACT_CALENDAR_VISIBLE
		});
		
	}
	
	/**
	 * Only keys listed in parameters end up in the result, so {visible} yields one value. A
	 * requested name that is null is written as an explicit null.
	 */
	public ContentValues getContentValues(String[] parameters) {
		
		ContentValues values = new ContentValues();
		
		if( ESCalendarEvent.IS_LEGACY ) {
			// the legacy column stores the inverse of the visibility
			this._putValue(values, CALENDARCONTRACT_CALENDAR_VISIBLE, (this.visible == true ? 0 : 1)+"", parameters);
		} else {
			this._putValue(values, CALENDARCONTRACT_CALENDAR_VISIBLE, (this.visible == false ? 0 : 1)+"", parameters);
		}
		
		this._putValue(values, CALENDARCONTRACT_CALENDAR_COLOR, this.color+"", parameters);
		this._putValue(values, CALENDARCONTRACT_CALENDAR_NAME, this.name, parameters);
		
		return values;
	}
	
	public void update(String[] parameters) {
		
		ContentValues values = this.getContentValues(parameters);
		
		Uri.Builder builder = ESCalendars.getCalendarURI().buildUpon();
		
		ContentUris.appendId(builder, this.id);
		
		this.getContext().getContentResolver().update(builder.build(), values, null, null);
	}
	
	private void _putValue(ContentValues values, String key, String value, String[] parameters) {
		
		// A null key, such as the availability column name on the oldest legacy level, or a null
		// parameter list puts nothing.
		if( key == null || parameters == null ) return;
		
		if( Arrays.asList(parameters).contains(key) == false ) return;
		
		if( value == null ) {
			values.putNull(key);
		} else {
			values.put(key, value);
		}
	}
	
	public boolean getIsLocal() {
		// "LOCAL" matches in any case, while the second account type must match exactly.
		return this.accountType.equalsIgnoreCase("LOCAL") || this.accountType.equals("com.htc.pcsc");
	}
	
	public ESCalendarEvent getEvent(int event_id) {
		
		Uri uri = ContentUris.withAppendedId(ESCalendarEvent.getEventURI(), event_id);
		
		// The first three projection slots are overwritten with the id, start and end columns,
		// whatever getArguments placed there.
		String[] args = ESCalendarEvent.getArguments();
			args[0] = "_id";
			args[1] = "dtstart";
			args[2] = "dtend";
		
		Cursor cur = this._context.getContentResolver().query(uri, args, null, null, null);
		
		cur.moveToFirst();
		
		ESCalendarEvent event = null;
		
		// Anything other than exactly one row, including no match, returns null.
		if( cur.getCount() == 1 ) {
			event = ESCalendarEvent.createWithCursor(cur, this);
			// The row's _id went into instanceID; the event is the one found by this id.
			event.id = event_id;
		}
		
		cur.close();
		
		return event;
	}
}
