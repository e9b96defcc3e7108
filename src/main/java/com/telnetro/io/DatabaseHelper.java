/*
 * Opens a version-1 SQLite database that is built from its SQL asset when first created, then runs
 * raw SQL on one stored connection. openDataBase must be called before query, getResults or
 * insert, which all use that connection. onUpgrade is empty and the version stays 1, so an edited
 * asset only reaches databases created afterwards.
 */
package com.telnetro.io;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * A database in the app's database folder. Its schema ships as an asset named after the database,
 * without extension, plus ".sql" (com_telnetro_brinemex_toolkit.sqlite reads
 * com_telnetro_brinemex_toolkit.sql), and runs when the database is first opened.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private final Context _context;
	private final String _name;
	private SQLiteDatabase _database;

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, 1);
		_context = context;
		_name = name;
	}

	public void openDataBase() {
		_database = getWritableDatabase();
	}

	/**
	 * Runs a statement that returns no rows.
	 */
	public void query(String sql) {
		_database.execSQL(sql);
	}

	public Cursor getResults(String sql) {
		return _database.rawQuery(sql, null);
	}

	public long insert(String table, ContentValues values) {
		return _database.insert(table, null, values);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only the last extension is removed: "a.b.sqlite" reads "a.b.sql", and a name without a
		// dot is used whole.
		String schema = _name.contains(".") ? _name.substring(0, _name.lastIndexOf('.')) : _name;
		try {
			InputStream in = _context.getAssets().open(schema + ".sql");
			// The \A delimiter makes next() return the whole asset as one token.
			String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			for (String statement : sql.split(";")) {
				// Blank pieces, such as the text after the final semicolon, are skipped.
				if (statement.trim().length() > 0) db.execSQL(statement);
			}
		} catch (IOException e) {
			throw new IllegalStateException("no schema for database " + _name, e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
