/*
 * Parses RRULE text into upper-case keys with trimmed values, kept in insertion order, and writes
 * it back with FREQ moved to the front.
 */
package com.telnetro.providers.calendars;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An RRULE ("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE"), kept as its parts in their order. A rule
 * without FREQ is not set, as for an event that does not recur.
 */
public class ESCalendarEventRecurrenceRule {

	private final LinkedHashMap<String, String> _parts = new LinkedHashMap<String, String>();

	public ESCalendarEventRecurrenceRule(String rrule) {
		if (rrule == null) return;
		rrule = rrule.trim();
		// The prefix check ignores case, and 6 is the length of "RRULE:".
		if (rrule.toUpperCase().startsWith("RRULE:")) rrule = rrule.substring(6);
		for (String part : rrule.split(";")) {
			int eq = part.indexOf('=');
			// Parts without "=", or with nothing before it, are dropped; a repeated key keeps its
			// first position but takes the later value.
			if (eq > 0) _parts.put(part.substring(0, eq).trim().toUpperCase(), part.substring(eq + 1).trim());
		}
	}

	public static ESCalendarEventRecurrenceRule createRuleFromRrule(String rrule) {
		return new ESCalendarEventRecurrenceRule(rrule);
	}

	public boolean isSet() {
		return _parts.containsKey("FREQ");
	}

	/**
	 * The RRULE text, FREQ first; empty when not set.
	 */
	@Override
	public String toString() {
		if (!isSet()) return "";
		ArrayList<String> parts = new ArrayList<String>();
		// Example: "rrule:interval=2;FREQ=WEEKLY" gives "FREQ=WEEKLY;INTERVAL=2".
		parts.add("FREQ=" + _parts.get("FREQ"));
		for (Map.Entry<String, String> part : _parts.entrySet()) {
			if (!part.getKey().equals("FREQ")) parts.add(part.getKey() + "=" + part.getValue());
		}
		return TextUtils.join(";", parts);
	}
}
