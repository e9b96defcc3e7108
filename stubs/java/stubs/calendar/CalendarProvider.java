package stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for Android's calendar provider (authority com.android.calendar), part of a device that
 * Robolectric lacks. It stores the rows it is given in an in-memory database and returns,
 * updates and deletes them: calendars, events, attendees and reminders, under
 * content://com.android.calendar/<table>[/<id>]. An exception, inserted under
 * exception/<original id>, is an event row with original_id set, and is deleted under
 * exception/<original id>/<id>. A column is added the first time a row, a projection or a
 * selection names it. As on a device, a calendar's allowedAvailability starts as "0,1" and an
 * event reports it too. Register it with
 * Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar").
 */
public class CalendarProvider extends ContentProvider {

	private static final List<String> TABLES = Arrays.asList("calendars", "events", "attendees", "reminders");
	private static final Pattern COLUMN = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*(=|<|>|!=|<>| IS | LIKE )");

	private SQLiteDatabase _db;

	@Override
	public boolean onCreate() {
		_db = SQLiteDatabase.create(null);
		for (String table : TABLES) {
			String extra = table.equals("calendars") || table.equals("events") ? ", allowedAvailability TEXT DEFAULT '0,1'" : "";
			_db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT" + extra + ")");
		}
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = _table(uri);
		values = new ContentValues(values);
		if (uri.getPathSegments().get(0).equals("exception")) {
			values.put("original_id", Long.parseLong(uri.getPathSegments().get(1)));
		}
		_addColumns(table, values.keySet());
		long id = _db.insert(table, "_id", values);
		return ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/" + table), id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = _table(uri);
		if (projection != null) _addColumns(table, Arrays.asList(projection));
		_addColumns(table, _selectionColumns(selection));
		String[] where = _where(uri, selection, selectionArgs);
		return _db.query(table, projection, where[0], _args(where), null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = _table(uri);
		_addColumns(table, values.keySet());
		_addColumns(table, _selectionColumns(selection));
		String[] where = _where(uri, selection, selectionArgs);
		return values.size() == 0 ? 0 : _db.update(table, values, where[0], _args(where));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = _table(uri);
		_addColumns(table, _selectionColumns(selection));
		String[] where = _where(uri, selection, selectionArgs);
		return _db.delete(table, where[0], _args(where));
	}

	private String _table(Uri uri) {
		String name = uri.getPathSegments().get(0);
		if (name.equals("exception")) return "events";
		if (!TABLES.contains(name)) throw new IllegalArgumentException("unknown calendar table: " + uri);
		return name;
	}

	/**
	 * The row id in the URI (events/<id>, exception/<original>/<id>) joins the selection. Element
	 * 0 is the where clause, the rest its arguments.
	 */
	private String[] _where(Uri uri, String selection, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		int idSegment = segments.get(0).equals("exception") ? 2 : 1;
		ArrayList<String> where = new ArrayList<String>();
		where.add(selection);
		if (selectionArgs != null) where.addAll(Arrays.asList(selectionArgs));
		if (segments.size() > idSegment) {
			where.set(0, "_id=?" + (selection == null ? "" : " AND (" + selection + ")"));
			where.add(1, segments.get(idSegment));
		}
		return where.toArray(new String[where.size()]);
	}

	private String[] _args(String[] where) {
		return where.length == 1 ? null : Arrays.copyOfRange(where, 1, where.length);
	}

	private Set<String> _selectionColumns(String selection) {
		Set<String> columns = new HashSet<String>();
		if (selection == null) return columns;
		Matcher m = COLUMN.matcher(selection);
		while (m.find()) columns.add(m.group(1));
		return columns;
	}

	private void _addColumns(String table, Iterable<String> columns) {
		Set<String> existing = new HashSet<String>();
		Cursor c = _db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) existing.add(c.getString(c.getColumnIndex("name")));
		c.close();
		for (String column : columns) {
			if (existing.add(column)) _db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\" NUMERIC");
		}
	}
}
