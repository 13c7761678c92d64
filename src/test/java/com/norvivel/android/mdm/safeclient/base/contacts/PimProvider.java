package com.norvivel.android.mdm.safeclient.base.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test stand-in for the system contacts and calendar providers (absent under Robolectric): one
 * in-memory table per first path segment (raw_contacts, data, calendars, events, reminders),
 * selections of the form "a=? AND b=?".
 */
public class PimProvider extends ContentProvider {
    public final Map<String, List<ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    /** Registers one instance for both authorities and returns it. */
    public static PimProvider register() {
        PimProvider contacts = Robolectric.setupContentProvider(PimProvider.class, ContactsContract.AUTHORITY);
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, contacts);
        return contacts;
    }

    public List<ContentValues> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String name(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static boolean matches(ContentValues row, String selection, String[] args) {
        if (selection == null) {
            return true;
        }
        String[] terms = selection.split("(?i) AND ");
        for (int i = 0; i < terms.length; i++) {
            String column = terms[i].replace("=?", "").trim();
            Object value = row.get(column);
            if (value == null || !String.valueOf(value).equals(args[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : table(name(uri))) {
            if (matches(row, selection, args)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put("_id", id);
        if (!row.containsKey("deleted")) {
            row.put("deleted", 0);
        }
        table(name(uri)).add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> rows = table(name(uri));
        int before = rows.size();
        rows.removeIf(row -> matches(row, selection, args));
        return before - rows.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
