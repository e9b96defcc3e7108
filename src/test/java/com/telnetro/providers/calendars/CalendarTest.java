/*
 * Tests the calendar classes against a stub calendar content provider: reading ICS text into a
 * calendar and its events, then inserting, finding, updating and deleting those events, and
 * writing them back as ICS and plist text. Before each test, the stub provider is registered under
 * the com.android.calendar authority, so every content-resolver call below reaches it. Tests that
 * depend on the default time zone set it and restore it in a finally block, because
 * TimeZone.setDefault changes it for the whole JVM. Other tests check event colours, the content
 * values of recurring events and their exceptions, and how recurrence rules are parsed and
 * written.
 */
package com.telnetro.providers.calendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.calendar.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private Context _context;

    @Before
    public void provider() {
        // Registered again before each test, so the inserts and queries below resolve to a stub
        // provider.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        _context = RuntimeEnvironment.getApplication();
    }

    /**
     * Wraps the given property lines in BEGIN:VEVENT and END:VEVENT, joined by newlines, with no
     * trailing newline.
     */
    private static String _event(String... lines) {
        return "BEGIN:VEVENT\n" + String.join("\n", lines) + "\nEND:VEVENT";
    }

    /**
     * Gives the calendar its row in the provider and adds the ICS text's events to it; returns the
     * events the listener was told of, and puts the count it was told into found[0].
     */
    private ArrayList<ESCalendarEvent> _addEvents(ESCalendar calendar, String ics, final int[] found) {
        // Inserting an empty row gets a fresh id from the provider, which parseId reads from the
        // returned URI; the calendar takes it as its own id.
        calendar.id = (int) ContentUris.parseId(_context.getContentResolver().insert(ESCalendars.getCalendarURI(), new ContentValues()));
        // The count arrives through a callback, so it is passed out in the one-element array,
        // which the anonymous listener can write to.
        final ArrayList<ESCalendarEvent> added = new ArrayList<ESCalendarEvent>();
        calendar.listener = new com.telnetro.events.ESCalendarEventListener() {
            public void calendarEventAdded(ESCalendar c, ESCalendarEvent e) { added.add(e); }
            public void calendarEventsFound(ESCalendar c, int count) { found[0] = count; }
        };
        calendar.addEventsByIcs(ics, Calendar.getInstance());
        return added;
    }

    @Test
    public void anIcsCalendarIsReadAndItsEventsInsertedAndFoundAgain() {
        // The text carries both an X-OUTLOOK-COLOR and an X-APPLE-CALENDAR-COLOR, and the expected
        // colour is the X-OUTLOOK-COLOR one. X-PUBLISHED-TTL P1D is one day, the 86400 seconds
        // checked as syncInterval.
        String ics = "BEGIN:VCALENDAR\nX-WR-CALNAME:Team\nX-OUTLOOK-COLOR:#3366CC\nX-APPLE-CALENDAR-COLOR:#FF0000\n"
                + "X-PUBLISHED-TTL:P1D\nX-SYNC-URL:http://calendar.example/team.ics\n"
                + _event("SUMMARY:Kerst", "DTSTART;VALUE=DATE:20261225") + "\n"
                + _event("SUMMARY:Overleg", "DTSTART;VALUE=DATE-TIME:20261217T090000Z", "DTEND;VALUE=DATE-TIME:20261217T103000Z") + "\n"
                + _event("SUMMARY:Standup", "DTSTART;VALUE=DATE-TIME:20261214T083000Z", "DTEND;VALUE=DATE-TIME:20261214T084500Z", "RRULE:FREQ=DAILY")
                + "\nEND:VCALENDAR";
        ESCalendar calendar = ESCalendar.createCalendarFromIcs(_context, ics, "me@example.com");
        assertEquals("Team", calendar.name);
        assertEquals(Color.parseColor("#3366CC"), calendar.color);
        assertEquals(86400, calendar.syncInterval);
        assertEquals("http://calendar.example/team.ics", calendar.url);
        assertEquals("me@example.com", calendar.ownerAccount);

        final int[] found = { 0 };
        ArrayList<ESCalendarEvent> added = _addEvents(calendar, ics, found);
        // Three events are found and three are added, in the ICS text's order, which indexes 0 to
        // 2 below rely on.
        assertEquals(3, found[0]);
        assertEquals(3, added.size());

        ESCalendarEvent holiday = calendar.getEvent(added.get(0).id);
        assertEquals("Kerst", holiday.title);
        // Kerst has only a DATE start, so it is read as all day and one day long, 86400000 ms.
        assertTrue(holiday.allDay);
        assertEquals(86400000L, holiday.endTime.getTime() - holiday.startTime.getTime());
        ESCalendarEvent standup = calendar.getEvent(added.get(2).id);
        assertTrue(standup.isRecurring());
        assertEquals("FREQ=DAILY", standup.getRecurrenceRule().toString());
        // Standup runs from 08:30 to 08:45, which is 15 minutes or 900000 ms.
        assertEquals(900000L, standup.endTime.getTime() - standup.startTime.getTime());

        calendar.setVisibility(false);
        // Reads the visible column straight from the provider, so the check is on the stored value
        // and not on the object's field.
        android.database.Cursor row = _context.getContentResolver().query(ContentUris.withAppendedId(ESCalendars.getCalendarURI(), calendar.id),
                new String[] { ESCalendar.CALENDARCONTRACT_CALENDAR_VISIBLE }, null, null, null);
        row.moveToFirst();
        assertEquals("0", row.getString(0));
        row.close();

        added.get(1).delete(true);
        // delete(true) removes the row, so getEvent finds nothing and returns null.
        assertNull(calendar.getEvent(added.get(1).id));
    }

    @Test
    public void icsDatesAllDayAndDurationsAreParsed() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Here DTEND comes before DTSTART, and the expected length is one day, P86400S, not the
        // seven days between the 24th and the 31st.
        ESCalendarEvent allDay = ESCalendarEvent.createWithICS(_event("SUMMARY:Vrij", "DTEND;VALUE=DATE:20261231", "DTSTART;VALUE=DATE:20261224"), c);
        assertTrue(allDay.allDay);
        assertEquals("P86400S", allDay.duration);

        ESCalendarEvent later = ESCalendarEvent.createWithICS(_event("SUMMARY:Vrij", "DTSTART;VALUE=DATE:20261224", "DTEND;VALUE=DATE:20261227"), c);
        // In the usual order the DATE end counts: from the 24th to the 27th is 3 days.
        assertEquals(3 * 86400000L, later.endTime.getTime() - later.startTime.getTime());

        // X-EPOCH=MS dates are read as raw milliseconds: 6400000 - 1000000 = 5400000 ms = 5400 s,
        // so DTEND outweighs the DURATION of PT1M.
        ESCalendarEvent epoch = ESCalendarEvent.createWithICS(_event("SUMMARY:Lang", "DTSTART;X-EPOCH=MS:1000000", "DTEND;X-EPOCH=MS:6400000", "DURATION:PT1M"), c);
        assertEquals(1000000L, epoch.startTime.getTime());
        assertEquals("P5400S", epoch.duration);
        assertEquals(5400, epoch.getDuration());

        // "Lange " followed by a line that starts with one space is a folded line: unfolding drops
        // the newline and that one space, giving "Lange titel". The escaped \n in DESCRIPTION
        // becomes a real newline, and getICS escapes it again.
        ESCalendarEvent folded = ESCalendarEvent.createWithICS(_event("SUMMARY:Lange ", " titel", "DESCRIPTION:a\\nb", "DTSTART:19700101T000000Z", "DTEND:19700101T000100Z"), c);
        assertEquals("Lange titel", folded.title);
        assertEquals("a\nb", folded.description);
        assertTrue(folded.getICS(false).contains("DESCRIPTION:a\\nb\n"));

        // Text with no VEVENT gives null rather than an empty event.
        assertNull(ESCalendarEvent.createWithICS("BEGIN:VCALENDAR\nEND:VCALENDAR\n", c));

        // Worked values: P1DT2H = 86400 + 7200 = 93600; P1WT15M = 604800 + 900 = 605700; PT45S =
        // 45; null gives 0.
        assertEquals(93600, ESCalendarEvent.getDurationFromICSText("P1DT2H"));
        assertEquals(605700, ESCalendarEvent.getDurationFromICSText("P1WT15M"));
        assertEquals(45, ESCalendarEvent.getDurationFromICSText("PT45S"));
        assertEquals(0, ESCalendarEvent.getDurationFromICSText(null));
    }

    @Test
    public void standardIcsTextIsReadInUtcFoundByGetEventUpdatedAndWrittenBack() {
        TimeZone zone = TimeZone.getDefault();
        // Amsterdam is an hour ahead of UTC in February, so a Z time read as local time would be
        // off by an hour.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        try {
            // The lines end in CRLF, as in standard ICS text, so parsing and unfolding must cope
            // with \r as well as \n.
            String ics = ("BEGIN:VCALENDAR\n" + _event("SUMMARY:Toernooi & ", " BBQ", "DTSTART:20270213T130000Z", "DURATION:PT1H30M") + "\n"
                    + _event("SUMMARY:Release", "DTSTART:20270105T140000Z", "DTEND:20270105T150000Z", "RRULE:FREQ=WEEKLY") + "\nEND:VCALENDAR\n").replace("\n", "\r\n");
            ESCalendar calendar = new ESCalendar(_context);
            ArrayList<ESCalendarEvent> added = _addEvents(calendar, ics, new int[1]);

            ESCalendarEvent bbq = calendar.getEvent(added.get(0).id);
            assertEquals("Toernooi & BBQ", bbq.title);
            assertEquals(java.time.Instant.parse("2027-02-13T13:00:00Z").toEpochMilli(), bbq.startTime.getTime());
            // 13:00Z plus PT1H30M ends at 14:30Z, 5400000 ms later; the plist shows both times in
            // UTC and escapes & as &amp;.
            assertEquals(5400000L, bbq.endTime.getTime() - bbq.startTime.getTime());
            assertTrue(bbq.getPlist().contains("<date>2027-02-13T13:00:00Z</date>\n<key>endDate</key>\n<date>2027-02-13T14:30:00Z</date>"));
            assertTrue(bbq.getPlist().contains("<string>Toernooi &amp; BBQ</string>"));
            bbq.title = "Toernooi";
            // update writes the new title to the provider, and getEvent reads the stored row back.
            bbq.update();
            assertEquals("Toernooi", calendar.getEvent(added.get(0).id).title);

            ESCalendarEvent release = calendar.getEvent(added.get(1).id);
            assertEquals("Release", release.title);
            String written = release.getICS(false);
            // Written back, the start is a UTC DATE-TIME; parsing that text again gives the same
            // start, the 14:00 to 15:00 length of 3600 seconds, and the weekly rule.
            assertTrue(written.contains("DTSTART;VALUE=DATE-TIME:20270105T140000Z\n"));
            ESCalendarEvent back = ESCalendarEvent.createWithICS(written, Calendar.getInstance());
            assertEquals(release.startTime, back.startTime);
            assertEquals(3600, back.getDuration());
            assertEquals("FREQ=WEEKLY", back.rrule);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void westOfUtcTheCalendarZoneAndAllDayDatesHoldAndALoadedEventKeepsItsLengthAccessAndAlerts() {
        TimeZone zone = TimeZone.getDefault();
        // New York is five hours behind UTC in December, so local midnight and UTC midnight fall
        // on different instants for the all-day dates below.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            String ics = "BEGIN:VCALENDAR\nX-WR-TIMEZONE:Asia/Tokyo\n" + _event("SUMMARY:Kerst", "DTSTART;VALUE=DATE:20261225") + "\nEND:VCALENDAR";
            ESCalendar calendar = ESCalendar.createCalendarFromIcs(_context, ics, "me@example.com");
            // Tokyo keeps UTC+9 all year, so 9 × 3600000 ms holds whenever the test runs; the
            // calendar takes its zone from X-WR-TIMEZONE, not from the default zone.
            assertEquals(9 * 3600000, calendar.timeZone.getOffset(System.currentTimeMillis()));
            ESCalendarEvent holiday = calendar.getEvent(_addEvents(calendar, ics, new int[1]).get(0).id);
            // A DATE-only start gets an end one day later, 20261225 to 20261226, and both are
            // written as DATE values without any shift by the zone.
            assertTrue(holiday.getICS(false).contains("DTSTART;VALUE=DATE:20261225\nDTEND;VALUE=DATE:20261226\n"));
            assertTrue(holiday.getPlist().contains("<key>startDate</key>\n<date>2026-12-25</date>"));

            // Cloned, so the two added days change a copy of what getBeginDateCalendar returns.
            Calendar moved = (Calendar) holiday.getBeginDateCalendar().clone();
            moved.add(Calendar.DAY_OF_YEAR, 2);
            holiday.changeStartDate(moved);
            // Moving the start by two days keeps the length at one day.
            assertEquals(86400000L, holiday.endTime.getTime() - holiday.startTime.getTime());

            holiday.accessLevel = ESCalendarEvent.ACCESS_LEVEL_PUBLIC;
            holiday.addAlert(15);
            holiday.update();
            // Loaded fresh from the provider, so the access level checked here is the stored one.
            ESCalendarEvent loaded = calendar.getEvent(holiday.id);
            assertEquals(ESCalendarEvent.ACCESS_LEVEL_PUBLIC, loaded.accessLevel);
            loaded.copy();
            // After copy, the original event still has exactly the one alert added above.
            assertEquals(1, calendar.getEvent(holiday.id).getAlerts().size());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void coloursFollowTheCalendarAndAvoidNearWhite() {
        ESCalendar calendar = new ESCalendar(_context);
        // With no colour of its own, the event gives the calendar's red, and setting it to that
        // same red still counts as no own colour.
        calendar.color = Color.RED;
        ESCalendarEvent event = new ESCalendarEvent(calendar);
        assertFalse(event.hasColor());
        assertEquals(Color.RED, event.getColor());
        event.setColor(Color.RED);
        assertFalse(event.hasColor());
        // Pure white is replaced by #e6e6e6 and hasColor turns true, while a pale colour that is
        // not white, such as rgb(240, 240, 200), is kept as it is.
        event.setColor(Color.WHITE);
        assertTrue(event.hasColor());
        assertEquals(Color.parseColor("#e6e6e6"), event.getColor());
        event.setColor(Color.rgb(240, 240, 200));
        assertEquals(Color.rgb(240, 240, 200), event.getColor());

        // Builds a one-row cursor with every event column set to "0", except the colour.
        MatrixCursor cursor = new MatrixCursor(ESCalendarEvent.getArguments());
        Object[] row = new Object[ESCalendarEvent.getArguments().length];
        java.util.Arrays.fill(row, "0");
        // 3368652 is 0x3366CC: 51·65536 + 102·256 + 204. Read back, it gets a full alpha byte,
        // 0xff3366cc.
        row[java.util.Arrays.asList(ESCalendarEvent.getArguments()).indexOf(ESCalendarEvent.CALENDARCONTRACT_EVENT_COLOR)] = "3368652";
        cursor.addRow(row);
        cursor.moveToFirst();
        assertEquals(0xff3366cc, ESCalendarEvent.createWithCursor(cursor, calendar).getColor());
    }

    @Test
    public void anExceptionsContentValuesHoldItsStatusAndOriginalTime() {
        ESCalendar calendar = new ESCalendar(_context);
        ESCalendarEvent series = new ESCalendarEvent(calendar);
        series.id = 7;
        series.title = "Standup";
        series.startTime = new java.util.Date(1000000);
        series.endTime = new java.util.Date(1900000);
        series.rrule = "FREQ=DAILY";

        // A recurring event's values carry its rule, and they hold DTEND as a key with a null
        // value, which in a provider update sets that column to NULL.
        ContentValues recurring = series.getContentValues();
        assertEquals("FREQ=DAILY", recurring.getAsString(ESCalendarEvent.CALENDARCONTRACT_EVENT_RRULE));
        assertTrue(recurring.containsKey(ESCalendarEvent.CALENDARCONTRACT_EVENT_DTEND));
        assertNull(recurring.get(ESCalendarEvent.CALENDARCONTRACT_EVENT_DTEND));

        // An exception built from the series gives only two values: the series start, 1000000, as
        // the original instance time, and a confirmed status. Its own start of 2000000 is not
        // among them.
        ESCalendarEvent exception = new ESCalendarEvent(series);
        exception.startTime = new java.util.Date(2000000);
        ContentValues values = exception.getContentValues();
        assertEquals(2, values.size());
        assertEquals("1000000", values.getAsString(ESCalendarEvent.CALENDARCONTRACT_EVENT_ORIGINAL_INSTANCE_TIME));
        assertEquals("" + ESCalendarEvent.STATUS_CONFIRMED, values.getAsString(ESCalendarEvent.CALENDARCONTRACT_EVENT_STATUS));

        // makeException turns the event itself into an exception of its series: the original id
        // becomes its own id, 7, and it is no longer recurring.
        series.makeException();
        assertEquals(7, series.originalEventID);
        assertFalse(series.isRecurring());
        // getContentValues(true) then gives a fixed end of 1900000 and a null duration in place of
        // the recurring form.
        ContentValues edit = series.getContentValues(true);
        assertEquals("1900000", edit.getAsString(ESCalendarEvent.CALENDARCONTRACT_EVENT_DTEND));
        assertNull(edit.get(ESCalendarEvent.CALENDARCONTRACT_EVENT_DURATION));
    }

    @Test
    public void recurrenceRulesKeepTheirPartsWithFreqFirst() {
        // The RRULE: prefix is stripped and FREQ is moved first, while the other parts keep their
        // order, BYDAY before INTERVAL.
        ESCalendarEventRecurrenceRule rule = ESCalendarEventRecurrenceRule.createRuleFromRrule("RRULE:BYDAY=MO,WE;FREQ=WEEKLY;INTERVAL=2");
        assertTrue(rule.isSet());
        assertEquals("FREQ=WEEKLY;BYDAY=MO,WE;INTERVAL=2", rule.toString());
        // Parsing the written rule again gives the same text.
        assertEquals(rule.toString(), new ESCalendarEventRecurrenceRule(rule.toString()).toString());
        assertFalse(ESCalendarEventRecurrenceRule.createRuleFromRrule(null).isSet());
        // A rule without FREQ is written as the empty string, and a null rule is not set.
        assertEquals("", ESCalendarEventRecurrenceRule.createRuleFromRrule("INTERVAL=2").toString());
    }
}
