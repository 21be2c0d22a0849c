/*
 * Keeps a local SQLite table of location records, each a time range with a latitude and longitude,
 * so they can be read back and removed later. insertLog adds a row, getPendingLogs returns every
 * row as OfflineLogEntry objects in id order, and the ids of those entries can be passed to
 * deleteSynced to remove just those rows; clearAll empties the table. Each data method catches
 * exceptions inside its try block and reports them through ErrorLogger instead of throwing, so
 * callers get no failure signal beyond the logs.
 */
package app.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stores location logs that couldn't be uploaded because mobile data was OFF.
 */
public final class OfflineLogDatabase extends SQLiteOpenHelper {

    /**
     * These names must match the CREATE TABLE in onCreate and the projection and where clauses
     * below, or lookups throw at run time.
     */
    private static final String TABLE_OFFLINE_LOGS = "offline_logs";
    private static final String COL_ID             = "id";
    private static final String COL_FROM_TIME      = "from_time";
    private static final String COL_TO_TIME        = "to_time";
    private static final String COL_LATITUDE       = "latitude";
    private static final String COL_LONGITUDE      = "longitude";
    private static final String COL_REASON         = "reason";

    /**
     * insertLog writes this text on every row, so the reason column that getPendingLogs reads back
     * holds it for rows inserted here.
     */
    private static final String REASON_MOBILE_DATA_OFF = "Mobile Data Off";

    public static volatile OfflineLogDatabase instance;
    public static final Object lock = new Object();

    public OfflineLogDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /** The one instance, on the application context, created under lock. */
    public static OfflineLogDatabase getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new OfflineLogDatabase(context.getApplicationContext(), "offline_logs.db", null, 1);
            }
            return instance;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reused, which lets getPendingLogs sort by id to
        // get insertion order; times are stored as TEXT exactly as passed, with no format check.
        db.execSQL(
                "CREATE TABLE " + TABLE_OFFLINE_LOGS + " (\n" +
                "    " + COL_ID + "         INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "    " + COL_FROM_TIME + "  TEXT NOT NULL,\n" +
                "    " + COL_TO_TIME   + "    TEXT NOT NULL,\n" +
                "    " + COL_LATITUDE  + "   REAL NOT NULL,\n" +
                "    " + COL_LONGITUDE + "  REAL NOT NULL,\n" +
                "    " + COL_REASON    + "     TEXT NOT NULL\n" +
                ")"
        );
        Log.d("OfflineLogDB", "\u2705 offline_logs table created.");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every stored row, including ones deleteSynced has not yet
        // removed, then rebuilds an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_LOGS);
        onCreate(db);
    }

    // ---------------------------------------------------------
    // Insert
    // ---------------------------------------------------------

    /**
     * Insert an offline log entry with the "Mobile Data Off" reason.
     */
    public void insertLog(String fromTime, String toTime, double lat, double lng) {
        try {
            ContentValues values = new ContentValues();
            values.put(COL_FROM_TIME, fromTime);
            values.put(COL_TO_TIME,   toTime);
            values.put(COL_LATITUDE,  lat);
            values.put(COL_LONGITUDE, lng);
            values.put(COL_REASON,    REASON_MOBILE_DATA_OFF);
            getWritableDatabase().insert(TABLE_OFFLINE_LOGS, null, values);
            Log.d("OfflineLogDB", "\ud83d\udcdd Inserted offline log: "
                    + fromTime + " -> " + toTime + " (" + REASON_MOBILE_DATA_OFF + ")");
        } catch (Exception e) {
            ErrorLogger.logError("Error inserting offline log: ", e.getMessage(), "OfflineLogDB");
        }
    }

    // ---------------------------------------------------------
    // Query
    // ---------------------------------------------------------

    /** Returns all pending (not yet synced) offline logs, oldest first. */
    public ArrayList<OfflineLogEntry> getPendingLogs() {
        ArrayList<OfflineLogEntry> result = new ArrayList<>();
        try {
            // With no selection every row is returned, and ordering by id ASC gives oldest
            // inserted first; e.g. ids 1, 2, 3 come back in that order even if their fromTime
            // strings sort differently.
            Cursor cursor = getReadableDatabase().query(
                    TABLE_OFFLINE_LOGS,
                    new String[]{COL_ID, COL_FROM_TIME, COL_TO_TIME, COL_LATITUDE, COL_LONGITUDE, COL_REASON},
                    null, null, null, null, COL_ID + " ASC"
            );
            // Indexes are looked up by column name on each row, so the order of the projection
            // array does not matter.
            while (cursor.moveToNext()) {
                long id       = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID));
                String from   = cursor.getString(cursor.getColumnIndexOrThrow(COL_FROM_TIME));
                String to     = cursor.getString(cursor.getColumnIndexOrThrow(COL_TO_TIME));
                double lat    = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_LATITUDE));
                double lng    = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_LONGITUDE));
                String reason = cursor.getString(cursor.getColumnIndexOrThrow(COL_REASON));
                result.add(new OfflineLogEntry(id, from, to, lat, lng, reason));
            }
            cursor.close();
        } catch (Exception e) {
            // On failure the list keeps whatever rows were added before the exception, so the
            // result may be empty or partial.
            ErrorLogger.logError("Error reading pending logs: ", e.getMessage(), "OfflineLogDB");
        }
        return result;
    }

    // ---------------------------------------------------------
    // Delete after sync
    // ---------------------------------------------------------

    /** Deletes the synced logs with the given IDs. */
    public void deleteSynced(ArrayList<Long> ids) {
        // An empty list returns at once without opening the database; a null list throws here,
        // outside the try block.
        if (ids.isEmpty()) return;
        try {
            // one "?" placeholder per id, bound to the ids below
            String idList = String.join(",", Collections.nCopies(ids.size(), "?"));
            String[] args = new String[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                // Each element must be a Number, and its long value becomes a bound argument; e.g.
                // ids [3, 7L] give placeholders "?,?" and args {"3", "7"}, so the clause is id IN
                // (?,?). A non-Number element throws ClassCastException before the delete runs, so
                // no rows are removed.
                args[i] = String.valueOf(((Number) ids.get(i)).longValue());
            }
            int deleted = getWritableDatabase().delete(
                    TABLE_OFFLINE_LOGS,
                    COL_ID + " IN (" + idList + ")",
                    args
            );
            // deleted counts only rows actually removed, so ids already gone make it lower than
            // ids.size().
            Log.d("OfflineLogDB", "Deleted " + deleted + " synced offline log(s).");
        } catch (Exception e) {
            ErrorLogger.logError("Error deleting offline logs: ", e.getMessage(), "OfflineLogDB");
        }
    }

    /** Clears all offline logs. */
    public void clearAll() {
        try {
            // A null where clause deletes every row; the table stays, and the AUTOINCREMENT
            // counter is not reset, so new ids keep rising.
            getWritableDatabase().delete(TABLE_OFFLINE_LOGS, null, null);
            Log.d("OfflineLogDB", "All offline logs cleared.");
        } catch (Exception e) {
            ErrorLogger.logError("Error clearing offline logs: ", e.getMessage(), "OfflineLogDB");
        }
    }
}
