/*
 * Wraps one writable SQLite handle, taken from the helper, for the frame table "weather". open
 * must come first, because mDb stays null until then. Frames are stored as rows keyed by land. A
 * land's rows are removed as a whole and read back as WeatherData in time order. The distinct list
 * of paths spans every land. close goes through the helper, so it closes the database that other
 * adapters from the same helper also hold.
 */
package com.sysato.radar.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sysato.radar.model.WeatherData;

import java.util.ArrayList;

/**
 * Reads and writes the radar frames of all lands: one row per frame image.
 */
public class WeatherDBAdapter {

	/**
	 * These names are package-visible so that DatabaseManager builds the schema from the same
	 * constants the queries use.
	 */
	static final String TABLE = "weather";
	static final String KEY_ID = "_id";
	static final String KEY_LAND = "land";
	static final String KEY_PATH = "path";
	static final String KEY_RADAR_DATE = "radar_date";
	static final String KEY_DATE_TIME = "date_time";
	static final String KEY_FORECAST = "forecast";

	private final DatabaseManager mHelper;
	private SQLiteDatabase mDb;

	WeatherDBAdapter(DatabaseManager helper) {
		mHelper = helper;
	}

	public WeatherDBAdapter open() {
		mDb = mHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mHelper.close();
	}

	public long insert(int land, String path, String radarDate, String dateTime, int forecast) {
		ContentValues values = new ContentValues();
		values.put(KEY_LAND, land);
		values.put(KEY_PATH, path);
		values.put(KEY_RADAR_DATE, radarDate);
		values.put(KEY_DATE_TIME, dateTime);
		values.put(KEY_FORECAST, forecast);
		// Returns the new row id, or -1 when SQLite rejects the row, for example a null path under
		// the NOT NULL constraint.
		return mDb.insert(TABLE, null, values);
	}

	public int deleteOldEntries(int land) {
		// Removes every row of the land, forecast and real frames alike, whatever their dates, and
		// returns how many rows went.
		return mDb.delete(TABLE, KEY_LAND + " = ?", new String[] { String.valueOf(land) });
	}

	/** The image paths that rows of any land name. */
	public ArrayList<String> getPathsInDb() {
		ArrayList<String> paths = new ArrayList<String>();
		// The first argument, true, makes the query DISTINCT, so a path named by several rows is
		// listed once.
		Cursor c = mDb.query(true, TABLE, new String[] { KEY_PATH }, null, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				paths.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return paths;
	}

	/** The land's frames in time order. */
	public ArrayList<WeatherData> getData(int land) {
		ArrayList<WeatherData> list = new ArrayList<WeatherData>();
		Cursor c = mDb.query(TABLE, new String[] { KEY_PATH, KEY_DATE_TIME, KEY_RADAR_DATE, KEY_FORECAST },
				KEY_LAND + " = ?", new String[] { String.valueOf(land) }, null, null,
				KEY_DATE_TIME + ", " + KEY_ID);
		try {
			while (c.moveToNext()) {
				// Columns arrive in projection order (path, date_time, radar_date, forecast). The
				// forecast flag is true only for a stored 1, and any other integer reads as a real
				// frame.
				list.add(new WeatherData(land, c.getString(0), c.getString(1), c.getString(2), c.getInt(3) == 1));
			}
		} finally {
			c.close();
		}
		return list;
	}
}
