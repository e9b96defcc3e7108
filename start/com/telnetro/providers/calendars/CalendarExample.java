/*
 * Takes the ESCalendar classes through a full round trip against the calendar content provider
 * that Robolectric registers. One ICS text is read into a calendar object, the calendar gets its
 * own provider row, and the same text's events are inserted and read back by id. The meeting,
 * standup and holiday events then exercise alerts, ICS and plist output, updates, attendees,
 * deleting one recurring instance, hiding the calendar and deleting an event, and each result is
 * printed. The order matters: calendar.id and the listener are set before addEventsByIcs, and
 * later steps take the events in the order the listener received them.
 */
package com.telnetro.providers.calendars;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telnetro.events.ESCalendarEventListener;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.calendar.CalendarProvider;

/**
 * Example of the calendar library, not a test: reads a calendar and its events from ICS text into
 * the calendar provider (the stand-in of stubs/), and writes them out and changes them again.
 * Run: mvn test -Dtest=CalendarExample
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarExample {

    /**
     * Three events, in this order: an all-day holiday given as a DATE value, a meeting with start,
     * end and location and a description whose backslash-n is an escaped line break, and a standup
     * that repeats weekly on Monday, Wednesday and Friday. The X- lines above them carry the
     * calendar's name, colour, refresh interval and sync location.
     */
    static final String ICS = "BEGIN:VCALENDAR\n"
            + "VERSION:2.0\n"
            + "X-WR-CALNAME:Team\n"
            + "X-APPLE-CALENDAR-COLOR:#3366CC\n"
            + "X-PUBLISHED-TTL:PT2H\n"
            + "X-SYNC-URL:http://calendar.example/team.ics\n"
            + "BEGIN:VEVENT\n"
            + "UID:holiday-1\n"
            + "SUMMARY:Kerst\n"
            + "DTSTART;VALUE=DATE:20261225\n"
            + "END:VEVENT\n"
            + "BEGIN:VEVENT\n"
            + "UID:meeting-1\n"
            + "SUMMARY:Overleg\n"
            + "DESCRIPTION:Planning\\nen budget\n"
            + "LOCATION:Kamer 4\n"
            + "DTSTART;VALUE=DATE-TIME:20261217T090000Z\n"
            + "DTEND;VALUE=DATE-TIME:20261217T103000Z\n"
            + "END:VEVENT\n"
            + "BEGIN:VEVENT\n"
            + "UID:standup-1\n"
            + "SUMMARY:Standup\n"
            + "DTSTART;VALUE=DATE-TIME:20261214T083000Z\n"
            + "DTEND;VALUE=DATE-TIME:20261214T084500Z\n"
            + "RRULE:FREQ=WEEKLY;BYDAY=MO,WE,FR\n"
            + "END:VEVENT\n"
            + "END:VCALENDAR\n";

    @Test
    public void run() {
        // Registering under com.android.calendar, the CalendarContract authority, sends the
        // library's content-resolver calls to this provider.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Context context = RuntimeEnvironment.getApplication();

        ESCalendar calendar = ESCalendar.createCalendarFromIcs(context, ICS, "me@example.com");
        System.out.println("read calendar: " + calendar);

        // the calendar's own row, as the device keeps it
        ContentValues row = new ContentValues();
        row.put(ESCalendar.CALENDARCONTRACT_CALENDAR_NAME, calendar.name);
        row.put(ESCalendar.CALENDARCONTRACT_CALENDAR_COLOR, calendar.color);
        row.put(ESCalendar.CALENDARCONTRACT_CALENDAR_VISIBLE, 1);
        // parseId takes the new row's id from the last segment of the URI that insert returns.
        calendar.id = (int) ContentUris.parseId(context.getContentResolver().insert(ESCalendars.getCalendarURI(), row));

        final ArrayList<ESCalendarEvent> added = new ArrayList<ESCalendarEvent>();
        // The listener keeps each inserted event; added.get(1) and added.get(2) below assume that
        // the events arrive in ICS order: holiday, meeting, standup.
        calendar.listener = new ESCalendarEventListener() {
            public void calendarEventsFound(ESCalendar c, int count) {
                System.out.println("events found: " + count);
            }

            public void calendarEventAdded(ESCalendar c, ESCalendarEvent event) {
                added.add(event);
            }
        };
        calendar.addEventsByIcs(ICS, Calendar.getInstance());
        for (ESCalendarEvent event : added) {
            ESCalendarEvent stored = calendar.getEvent(event.id);
            System.out.println("inserted " + event.id + ", read back: " + stored.title + (stored.allDay ? " (all day)" : "")
                    + " from " + stored.startTime + " to " + stored.endTime + (stored.isRecurring() ? ", repeats " + stored.getRecurrenceRule() : ""));
        }

        ESCalendarEvent meeting = added.get(1);
        meeting.addAlert(15);
        System.out.println("ICS written:\n" + meeting.getICS(true));
        System.out.println("plist written:\n" + meeting.getPlist());

        meeting.title = "Overleg (verzet)";
        meeting.update();
        System.out.println("updated: " + calendar.getEvent(meeting.id).title);

        meeting.clearAlerts();
        meeting.addAlert(10);
        // This update passes only the has-alarm column, after the alert list has been replaced by
        // a single 10-minute alert.
        meeting.update(new String[] { ESCalendarEvent.CALENDARCONTRACT_EVENT_HAS_ALARM });
        System.out.println("alerts: " + meeting.getAlerts().size() + ", " + meeting.getAlerts().get(0).minutes + " minutes before");

        ESCalendarEventAttendee guest = new ESCalendarEventAttendee();
        guest.email = "guest@example.com";
        meeting.addAttendee(guest);
        ESCalendarEventAttendee me = new ESCalendarEventAttendee();
        // This attendee's email is the same owner email that was passed to createCalendarFromIcs;
        // setSelfAttendeeStatus and isMe() below work on that pair.
        me.email = "me@example.com";
        meeting.addAttendee(me);
        meeting.setSelfAttendeeStatus(ESCalendarEvent.STATUS_TENTATIVE);
        meeting.resetAttendees();
        for (ESCalendarEventAttendee a : meeting.getAttendees()) {
            System.out.println("attendee " + a.email + (a.isMe() ? " (me)" : "") + ", status " + a.status);
        }

        ESCalendarEvent standup = added.get(2);
        standup.deleteInstance();
        // The deleted standup instance is counted through rows whose original id is the standup's
        // id; the selection argument must be a string, hence "" + standup.id.
        Cursor exceptions = context.getContentResolver().query(ESCalendarEvent.getEventURI(), null,
                ESCalendarEvent.CALENDARCONTRACT_EVENT_ORIGINAL_ID + "=?", new String[] { "" + standup.id }, null);
        System.out.println("exceptions of the standup: " + exceptions.getCount());
        exceptions.close();

        calendar.setVisibility(false);
        // Reads the visible column back from the calendar's own row after setVisibility(false).
        Cursor visible = context.getContentResolver().query(ContentUris.withAppendedId(ESCalendars.getCalendarURI(), calendar.id),
                new String[] { ESCalendar.CALENDARCONTRACT_CALENDAR_VISIBLE }, null, null, null);
        visible.moveToFirst();
        System.out.println("calendar visible: " + visible.getString(0));
        visible.close();

        added.get(0).delete(true);
        System.out.println("after delete, holiday found: " + (calendar.getEvent(added.get(0).id) != null));
    }
}
