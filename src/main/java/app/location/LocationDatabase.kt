/*
 * SQLite store of recorded fixes waiting to be sent: one row per LocationData, read oldest first in
 * batches, deleted once the backend has them. One instance per process; callers serialize on LOCK.
 */
package app.location

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The constructor is private, so the single instance comes only from getInstance; the schema
 * version is 1.
 */
class LocationDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "locations.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL NOT NULL, " +
                "longitude REAL NOT NULL, timestamp INTEGER NOT NULL, is_mock INTEGER NOT NULL, trip_state TEXT NOT NULL)"
        )
    }

    /**
     * Any version change drops the table, so pending fixes not yet sent are lost.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS locations")
        onCreate(db)
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the row; isMock is stored as 1 or 0.
     */
    fun insert(latitude: Double, longitude: Double, timestamp: Long, isMock: Boolean, tripState: String): Long {
        val values = ContentValues()
        values.put("latitude", latitude)
        values.put("longitude", longitude)
        values.put("timestamp", timestamp)
        values.put("is_mock", if (isMock) 1 else 0)
        values.put("trip_state", tripState)
        return writableDatabase.insert("locations", null, values)
    }

    /**
     * Ordering by the autoincrement id gives the oldest rows first, at most limit of them; an
     * empty table gives an empty list.
     */
    fun getPending(limit: Int): List<LocationData> {
        val rows = ArrayList<LocationData>()
        readableDatabase.query(
            "locations", null, null, null, null, null, "id ASC", limit.toString()
        ).use { c ->
            while (c.moveToNext()) {
                rows.add(
                    LocationData(
                        c.getLong(c.getColumnIndexOrThrow("id")),
                        c.getDouble(c.getColumnIndexOrThrow("latitude")),
                        c.getDouble(c.getColumnIndexOrThrow("longitude")),
                        c.getLong(c.getColumnIndexOrThrow("timestamp")),
                        c.getInt(c.getColumnIndexOrThrow("is_mock")) == 1,
                        c.getString(c.getColumnIndexOrThrow("trip_state"))
                    )
                )
            }
        }
        return rows
    }

    fun getPendingCount(): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM locations", null).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    fun deleteSent(ids: List<Long>) {
        // An empty list returns early, because "id IN ()" is not valid SQL.
        if (ids.isEmpty()) return
        // One placeholder per id, so [4, 9] becomes "id IN (?,?)" with arguments "4" and "9".
        writableDatabase.delete(
            "locations", "id IN (" + ids.joinToString(",") { "?" } + ")", ids.map { it.toString() }.toTypedArray()
        )
    }

    fun clearAll() {
        writableDatabase.delete("locations", null, null)
    }

    // Rows older than seven days are no longer worth sending.
    fun pruneOldRecords() {
        // 7L forces long arithmetic; the cutoff is now minus 604800000 ms.
        val cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
        writableDatabase.delete("locations", "timestamp < ?", arrayOf(cutoff.toString()))
    }

    companion object {
        /**
         * The same object is the lock of LocationSyncManager, so reads, inserts and deletes from
         * both never overlap.
         */
        @JvmField
        val LOCK = Any()

        @Volatile
        private var instance: LocationDatabase? = null

        /**
         * Double-checked locking on the volatile field creates at most one instance; it holds the
         * application context, not the caller's.
         */
        @JvmStatic
        fun getInstance(context: Context): LocationDatabase =
            instance ?: synchronized(LOCK) {
                instance ?: LocationDatabase(context.applicationContext).also { instance = it }
            }
    }
}
