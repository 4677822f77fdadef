package com.sysato.radar.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Owns the SQLite database of radar frames and its schema, and hands out the adapter for it.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "radar.db";
	private static final int DATABASE_VERSION = 1;

	/** One lock for all managers, so a read can keep other threads out while it runs. */
	private static final ReentrantLock LOCK = new ReentrantLock();

	public DatabaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + WeatherDBAdapter.TABLE + " ("
				+ WeatherDBAdapter.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ WeatherDBAdapter.KEY_LAND + " INTEGER NOT NULL, "
				+ WeatherDBAdapter.KEY_PATH + " TEXT NOT NULL, "
				+ WeatherDBAdapter.KEY_RADAR_DATE + " TEXT, "
				+ WeatherDBAdapter.KEY_DATE_TIME + " TEXT, "
				+ WeatherDBAdapter.KEY_FORECAST + " INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + WeatherDBAdapter.TABLE);
		onCreate(db);
	}

	public WeatherDBAdapter getWeatherDbAdapter() {
		return new WeatherDBAdapter(this);
	}

	public void lockDatabase() {
		LOCK.lock();
	}

	public void unlockDatabase() {
		LOCK.unlock();
	}
}
