/*
 * Stores location fixes in one SQLite table and serves them back for upload and display.
 * insertTrack adds a fix and prunes old rows that have already been transmitted.
 * getPendingToBeTransmitted and markTransmitted let UploadLocations fetch the unsent rows and flag
 * them by _id once the server has accepted them. The getLast methods read the newest rows for
 * display. Each public method opens the database and closes it again before returning, so no
 * connection is held between calls.
 */
package gr.ixnonia.android.brevetgps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class TrackDataSQLHelper extends SQLiteOpenHelper {
    /**
     * The single table used by the create statement, the upgrade and every query.
     */
    public static final String TABLE = "locations";

    public static final String LAT = "lat";
    public static final String LNG = "lng";
    public static final String ACC = "acc";
    public static final String ALT = "alt";
    public static final String BEA = "bea";
    public static final String SPE = "spe";
    public static final String PRO = "pro";
    /**
     * Holds the fix time as a long; insertTrack compares it with THREE_DAYS, so it is treated as
     * milliseconds.
     */
    public static final String TIME = "time";
    /**
     * Stored as 0 or 1: insertTrack writes the LocationDB flag and markTransmitted sets it to 1.
     */
    public static final String TRANSMITTED = "transmitted";
    public static final String METHOD = "method";

    private static final String DATABASE_NAME = "trackDb";

    /**
     * Raising this makes the platform call onUpgrade on existing databases, so every new version
     * needs a matching step there.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * 3*24*3600 stays within int range (259,200) before the long multiply, giving 259,200,000 ms.
     */
    private static final long THREE_DAYS = 3*24*3600*1000L;


    public TrackDataSQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Timber.i("onCreate");
        // The create statement already has the method column, so fresh installs at version 2 never
        // go through onUpgrade.
        String sql = "create table " + TABLE + "(" +
                " _id integer primary key autoincrement, " +
                TrackDataSQLHelper.LAT + " number(12,6), " +
                TrackDataSQLHelper.LNG + " number(12,6), " +
                TrackDataSQLHelper.ACC + " number(12,6), " +
                TrackDataSQLHelper.ALT + " number(12,6), " +
                TrackDataSQLHelper.BEA + " number(12,6), " +
                TrackDataSQLHelper.SPE + " number(12,6), " +
                TrackDataSQLHelper.PRO + " text, " +
                TrackDataSQLHelper.TIME + " number, " +
                TrackDataSQLHelper.TRANSMITTED + " number(1)," +
                TrackDataSQLHelper.METHOD + " text" +
                ");";
        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Timber.i("onUpgrade");
        // Only a version 1 database gets the method column added; rows that existed before hold
        // NULL there.
        if (newVersion > oldVersion && oldVersion == 1) {
            Timber.i("onUpgrade: upgrading from version 1");
            String sql = "ALTER TABLE " + TABLE + " ADD COLUMN " + TrackDataSQLHelper.METHOD + " text";
            sqLiteDatabase.execSQL(sql);
        }
    }

    /**
     * Returns the new row id and also writes it into locationDB.id, which markTransmitted later
     * uses to find the row.
     */
    public long insertTrack(LocationDB locationDB) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TrackDataSQLHelper.LAT, locationDB.latitude);
        values.put(TrackDataSQLHelper.LNG, locationDB.longitude);
        values.put(TrackDataSQLHelper.ACC, locationDB.accuracy);
        values.put(TrackDataSQLHelper.ALT, locationDB.altitude);
        values.put(TrackDataSQLHelper.BEA, locationDB.bearing);
        values.put(TrackDataSQLHelper.SPE, locationDB.speed);
        values.put(TrackDataSQLHelper.PRO, locationDB.provider);
        values.put(TrackDataSQLHelper.TIME, locationDB.time);
        values.put(TrackDataSQLHelper.METHOD, locationDB.method);
        values.put(TrackDataSQLHelper.TRANSMITTED, locationDB.transmitted ? 1 : 0);
        long id = db.insert(TrackDataSQLHelper.TABLE, null, values);
        // get rid of old stuff
        db.delete(TrackDataSQLHelper.TABLE, TIME + "<? AND " + TRANSMITTED + "=1", new String[]{String.valueOf(locationDB.time - THREE_DAYS)});
        db.close();
        locationDB.id = id;
        return id;
    }

    /**
     * Runs one update per entry, matched on _id, so each entry needs the id set by insertTrack or
     * cursorToLocationDB; an empty list changes nothing.
     */
    public void markTransmitted(List<LocationDB> locationDBs) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TrackDataSQLHelper.TRANSMITTED, 1);
        for (LocationDB locationDB : locationDBs) {
            db.update(TrackDataSQLHelper.TABLE, values, "_id=?", new String[]{String.valueOf(locationDB.id)});
        }
        db.close();
    }

    public List<LocationDB> getPendingToBeTransmitted() {
        SQLiteDatabase db = getReadableDatabase();
        List<LocationDB> locationDBs = new ArrayList<>();
        // Selects only the unsent rows, oldest time first.
        Cursor cursor = db.query(TABLE, null, TRANSMITTED + "=0", null, null, null, TIME);
        while (cursor.moveToNext()) {
            LocationDB locationDB = cursorToLocationDB(cursor);
            locationDBs.add(locationDB);
        }
        cursor.close();
        db.close();
        Collections.sort(locationDBs, LocationDB.BY_TIME);
        return locationDBs;
    }

    /**
     * Reads rows newest first until the cursor ends or limit runs out. With limit 2 and five rows,
     * the tests are 2>0 and 1>0, then 0>0 stops, so two rows are returned. A limit of zero or less
     * gives an empty list.
     */
    public List<LocationDB> getLastTracks(int limit) {
        SQLiteDatabase db = getReadableDatabase();
        List<LocationDB> locationDBs = new ArrayList<>();
        Cursor cursor = db.query(TABLE, null, null, null, null, null, TIME + " DESC");
        while (cursor.moveToNext() && limit-- > 0) {
            LocationDB locationDB = cursorToLocationDB(cursor);
            locationDBs.add(locationDB);
        }
        cursor.close();
        db.close();
        return locationDBs;
    }

    /**
     * Returns null when the table is empty; otherwise the row with the largest time.
     */
    public LocationDB getLastTrack() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE, null, null, null, null, null, TIME + " DESC", "1");
        LocationDB locationDB = null;
        if (cursor.moveToFirst()) {
            locationDB = cursorToLocationDB(cursor);
        }
        cursor.close();
        db.close();
        return locationDB;
    }

    /**
     * Like getLastTrack, but only among transmitted rows; null when none has been sent yet.
     */
    public LocationDB getLatestUploadedTrack() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE, null, TRANSMITTED + "=1", null, null, null, TIME + " DESC", "1");
        LocationDB locationDB = null;
        if (cursor.moveToFirst()) {
            locationDB = cursorToLocationDB(cursor);
        }
        cursor.close();
        db.close();
        return locationDB;
    }

    /**
     * Looks up columns by name. Bearing and speed are read as floats, and any nonzero transmitted
     * value means true. Method may be null for rows that predate the upgrade.
     */
    private LocationDB cursorToLocationDB(Cursor cursor) {
        LocationDB locationDB = new LocationDB();
        locationDB.id = cursor.getLong(cursor.getColumnIndex("_id"));
        locationDB.latitude = cursor.getDouble(cursor.getColumnIndex(LAT));
        locationDB.longitude = cursor.getDouble(cursor.getColumnIndex(LNG));
        locationDB.accuracy = cursor.getDouble(cursor.getColumnIndex(ACC));
        locationDB.altitude = cursor.getDouble(cursor.getColumnIndex(ALT));
        locationDB.bearing = cursor.getFloat(cursor.getColumnIndex(BEA));
        locationDB.speed = cursor.getFloat(cursor.getColumnIndex(SPE));
        locationDB.provider = cursor.getString(cursor.getColumnIndex(PRO));
        locationDB.time = cursor.getLong(cursor.getColumnIndex(TIME));
        locationDB.method = cursor.getString(cursor.getColumnIndex(METHOD));
        locationDB.transmitted = cursor.getInt(cursor.getColumnIndex(TRANSMITTED)) != 0;
        return locationDB;
    }


}
