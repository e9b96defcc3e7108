/*
 * Listener told of an ESCalendarEvent added to an ESCalendar, and of an event count for a
 * calendar.
 */
package com.telnetro.events;

import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;

public interface ESCalendarEventListener {
	public void calendarEventAdded(ESCalendar calendar, ESCalendarEvent event);
	public void calendarEventsFound(ESCalendar calendar, int count);
}
