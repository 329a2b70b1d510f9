/*
 * Serves in-memory contact and call-log rows to the tests through a ContentProvider. Tests add
 * rows with contact() and call() into two static lists. query() picks a list by the URI's
 * authority, copies it, may sort it newest first, and turns it into a MatrixCursor. The lists are
 * static and outlive a test, so each test must clear them, as the tests' tearDown does. Writes do
 * nothing: insert, update and delete return null or 0.
 */
package com.pelbevo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The phone's contacts and call log, as a test registers them: rows it adds, newest call first. */
public class PhoneBook extends ContentProvider {
	public static final List<Map<String, Object>> contacts = new ArrayList<>();
	public static final List<Map<String, Object>> calls = new ArrayList<>();

	public static void contact(String name, String number) {
		// A LinkedHashMap keeps keys in the order they were put, and query() uses that order as
		// the column order when no projection is given.
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("display_name", name);
		row.put("data1", number);
		contacts.add(row);
	}

	public static void call(int type, long date, String name, String number) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("type", type);
		row.put("date", date);
		row.put("name", name);
		row.put("number", number);
		calls.add(row);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Any authority other than call_log reads contacts. Copying means a sort never reorders
		// the static list.
		List<Map<String, Object>> rows = new ArrayList<>("call_log".equals(uri.getAuthority()) ? calls : contacts);
		// Only the prefix is checked, so "date DESC" and "date ASC" both give newest first.
		if (sortOrder != null && sortOrder.startsWith("date"))
			rows.sort(Comparator.comparing((Map<String, Object> row) -> (Long) row.get("date")).reversed());
		// Without a projection, the columns are the first row's keys, or the two contact columns
		// when there are no rows. A column that a row lacks reads as null.
		String[] columns = projection != null ? projection
				: rows.isEmpty() ? new String[] {"display_name", "data1"} : rows.get(0).keySet().toArray(new String[0]);
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Map<String, Object> row : rows) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
				values[i] = row.get(columns[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
