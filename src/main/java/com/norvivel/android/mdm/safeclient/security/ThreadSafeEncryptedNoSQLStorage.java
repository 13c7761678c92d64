package com.norvivel.android.mdm.safeclient.security;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The app's encrypted store, the SQLite database Constants.ENCRYPTED_DATABASE_NAME.
 * Key/values live in the table Constants.KEY_VALUE_TABLE_NAME; every collection is a table of its
 * own, made on first use. Keys and values are kept encrypted (NoSQLObject.encrypt) and rows are read
 * back as NoSQLObject. One instance; every access is synchronized on it.
 */
public class ThreadSafeEncryptedNoSQLStorage {
    private static final String TAG = Constants.TAG_PREFFIX + "TSNS";

    private static final int DATABASE_VERSION = 1;

    // the order NoSQLObject(Cursor) reads them in
    private static final String[] COLUMNS = {"id", "created_at", "updated_at", "status", "key", "value"};

    private static ThreadSafeEncryptedNoSQLStorage instance = null;

    private final SQLiteOpenHelper helper;

    private final Set<String> tables = new HashSet<String>();

    public static synchronized ThreadSafeEncryptedNoSQLStorage getInstance() {
        if (instance == null) {
            instance = new ThreadSafeEncryptedNoSQLStorage(ApplicationContext.getContext());
        }
        return instance;
    }

    private ThreadSafeEncryptedNoSQLStorage(Context context) {
        helper = new SQLiteOpenHelper(context, Constants.ENCRYPTED_DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables are made on first use
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    // ---------------------------------------------------------------- key/values

    /**
     * The stored text, or defaultValue when the key is missing or can't be read.
     */
    public synchronized String getString(String key, String defaultValue) {
        NoSQLObject object = getObject(key);
        if (object == null || object.getValue() == null) {
            return defaultValue;
        }
        return object.getValue();
    }

    /**
     * A null value removes the key.
     */
    public synchronized void setString(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        safePushAs(Constants.KEY_VALUE_TABLE_NAME, key, value, 0);
    }

    public synchronized long getLong(String key, long defaultValue) {
        String value = getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public synchronized void setLong(String key, long value) {
        setString(key, String.valueOf(value));
    }

    public synchronized void putLong(String key, long value) {
        setLong(key, value);
    }

    public synchronized void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    /**
     * Adds delta to the stored number (a missing key counts as 0).
     */
    public synchronized void addLong(String key, long delta) {
        setLong(key, getLong(key, 0) + delta);
    }

    public synchronized void remove(String key) {
        deleteKey(Constants.KEY_VALUE_TABLE_NAME, key);
    }

    public synchronized NoSQLObject getObject(String key) {
        return get(Constants.KEY_VALUE_TABLE_NAME, key);
    }

    /**
     * The stored JSON document, or null when the key is missing or holds no JSON object.
     */
    public synchronized JSONCursor find(String key) {
        return toCursor(getObject(key));
    }

    /**
     * Stores the document under key; null removes the key.
     */
    public synchronized void upsert(String key, JSONCursor value) {
        upsert(key, value, true);
    }

    /**
     * removeExisting: the existing value is replaced by the new one, or removed when there is none.
     * Otherwise an existing value is kept and the new one is stored only under a missing key.
     */
    public synchronized void upsert(String key, JSONCursor value, boolean removeExisting) {
        if (value == null) {
            if (removeExisting) {
                remove(key);
            }
            return;
        }
        if (!removeExisting && getObject(key) != null) {
            return;
        }
        safePushAs(Constants.KEY_VALUE_TABLE_NAME, key, value.toString(), 0);
    }

    /**
     * Encrypts a text the way values are kept in the store.
     */
    public String encrypt(String value) throws Exception {
        return NoSQLObject.encrypt(value);
    }

    // ---------------------------------------------------------------- collections

    /**
     * Adds an entry (under a new unique key) and returns its id, or -1 if it could not be stored.
     */
    public synchronized long push(String collection, String value, int status) {
        try {
            return insert(collection, UUID.randomUUID().toString(), value, status);
        } catch (Exception e) {
            AppLog.w(TAG, "push " + collection + ": " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * As push, never failing.
     */
    public synchronized void safePush(String collection, String value, int status) {
        try {
            push(collection, value, status);
        } catch (Throwable t) {
            AppLog.w(TAG, "safePush " + collection + ": " + t.getMessage(), t);
        }
    }

    /**
     * Stores the entry under key: the entry with that key gets the new value and status, or a new
     * one is added. Never fails.
     */
    public synchronized void safePushAs(String collection, String key, String value, int status) {
        try {
            String encryptedKey = NoSQLObject.encrypt(key);
            ContentValues values = new ContentValues();
            values.put("updated_at", System.currentTimeMillis());
            values.put("status", status);
            values.put("value", NoSQLObject.encrypt(value));
            int updated = open(collection).update(quote(collection), values, "key = ?", new String[]{encryptedKey});
            if (updated == 0) {
                insert(collection, key, value, status);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "safePushAs " + collection + ": " + t.getMessage(), t);
        }
    }

    /**
     * Stores the document under key in the collection, with the document's _status.
     */
    public synchronized void upsert(String collection, String key, JSONCursor value) {
        safePushAs(collection, key, value.toString(), value._status);
    }

    /**
     * Writes the row's document and _status back to the entry with the row's _id.
     */
    public synchronized void update(String collection, JSONCursor row) throws Exception {
        ContentValues values = new ContentValues();
        values.put("updated_at", System.currentTimeMillis());
        values.put("status", row._status);
        values.put("value", NoSQLObject.encrypt(row.toString()));
        open(collection).update(quote(collection), values, "id = ?", new String[]{String.valueOf(row._id)});
    }

    /**
     * Takes the oldest entry out of the collection; null when it is empty.
     */
    public synchronized NoSQLObject pull(String collection) {
        NoSQLObject object = first(collection, null, null);
        if (object != null) {
            removeById(collection, object.getId());
        }
        return object;
    }

    /**
     * As pull, as a document; null when the collection is empty or the entry holds no JSON object.
     */
    public synchronized JSONCursor safePull(String collection) {
        try {
            return toCursor(pull(collection));
        } catch (Throwable t) {
            AppLog.w(TAG, "safePull " + collection + ": " + t.getMessage(), t);
            return null;
        }
    }

    public synchronized NoSQLObject get(String collection, String key) {
        if (key == null) {
            return null;
        }
        try {
            return first(collection, "key = ?", new String[]{NoSQLObject.encrypt(key)});
        } catch (Exception e) {
            AppLog.w(TAG, "get " + collection + ": " + e.getMessage(), e);
            return null;
        }
    }

    public synchronized JSONCursor find(String collection, String key) {
        return toCursor(get(collection, key));
    }

    /**
     * All entries, oldest first.
     */
    public synchronized LinkedList<NoSQLObject> getAll(String collection) {
        return all(collection, null, null);
    }

    public synchronized List<JSONCursor> findAll(String collection) {
        return toCursors(all(collection, null, null));
    }

    public synchronized LinkedList<JSONCursor> findWithStatus(String collection, int status) {
        return toCursors(all(collection, "status = ?", new String[]{String.valueOf(status)}));
    }

    public synchronized List<JSONCursor> findWithIdHigherOrEqual(String collection, long id) {
        return toCursors(all(collection, "id >= ?", new String[]{String.valueOf(id)}));
    }

    public synchronized int getCount(String collection) {
        return (int) DatabaseUtils.queryNumEntries(open(collection), quote(collection));
    }

    public synchronized void delete(String collection, long id) {
        removeById(collection, id);
    }

    public synchronized void removeById(String collection, long id) {
        open(collection).delete(quote(collection), "id = ?", new String[]{String.valueOf(id)});
    }

    public synchronized void deleteWithStatus(String collection, int status) {
        open(collection).delete(quote(collection), "status = ?", new String[]{String.valueOf(status)});
    }

    /**
     * Removes the entries added more than the given number of days ago.
     */
    public synchronized void removeOlderThanDays(String collection, int days) {
        long limit = System.currentTimeMillis() - days * Constants.TIME_1_DAY;
        open(collection).delete(quote(collection), "created_at < ?", new String[]{String.valueOf(limit)});
    }

    public synchronized void truncate(String collection) {
        open(collection).delete(quote(collection), null, null);
    }

    // ---------------------------------------------------------------- helpers

    private SQLiteDatabase open(String table) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!tables.contains(table)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table) + " ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, created_at INTEGER, updated_at INTEGER, "
                    + "status INTEGER, key TEXT, value TEXT)");
            tables.add(table);
        }
        return db;
    }

    // a table name is an identifier, not a value: it is quoted, not bound
    private static String quote(String table) {
        return "\"" + table.replace("\"", "\"\"") + "\"";
    }

    private long insert(String collection, String key, String value, int status) throws Exception {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("created_at", now);
        values.put("updated_at", now);
        values.put("status", status);
        values.put("key", NoSQLObject.encrypt(key));
        values.put("value", NoSQLObject.encrypt(value));
        return open(collection).insert(quote(collection), null, values);
    }

    private void deleteKey(String collection, String key) {
        if (key == null) {
            return;
        }
        try {
            open(collection).delete(quote(collection), "key = ?", new String[]{NoSQLObject.encrypt(key)});
        } catch (Exception e) {
            AppLog.w(TAG, "remove " + collection + ": " + e.getMessage(), e);
        }
    }

    private NoSQLObject first(String collection, String selection, String[] args) {
        Cursor c = open(collection).query(quote(collection), COLUMNS, selection, args, null, null, "id", "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            NoSQLObject object = new NoSQLObject(c);
            object.setCollection(collection);
            return object;
        } finally {
            c.close();
        }
    }

    private LinkedList<NoSQLObject> all(String collection, String selection, String[] args) {
        LinkedList<NoSQLObject> result = new LinkedList<NoSQLObject>();
        Cursor c = open(collection).query(quote(collection), COLUMNS, selection, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                NoSQLObject object = new NoSQLObject(c);
                object.setCollection(collection);
                result.add(object);
            }
        } finally {
            c.close();
        }
        return result;
    }

    private static JSONCursor toCursor(NoSQLObject object) {
        if (object == null) {
            return null;
        }
        try {
            return object.toJSONCursor();
        } catch (Exception e) {
            AppLog.w(TAG, "not a JSON document: " + object.getId());
            return null;
        }
    }

    // entries that hold no JSON object are left out
    private static LinkedList<JSONCursor> toCursors(List<NoSQLObject> objects) {
        LinkedList<JSONCursor> result = new LinkedList<JSONCursor>();
        for (NoSQLObject object : objects) {
            JSONCursor cursor = toCursor(object);
            if (cursor != null) {
                result.add(cursor);
            }
        }
        return result;
    }
}
