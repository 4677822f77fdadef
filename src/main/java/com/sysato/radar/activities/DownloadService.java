/*
 * Refreshes one land's radar images. For the land id in the intent it clears old database rows,
 * makes sure the storage folders exist, reads a real-data feed and a forecast feed, records each
 * layer in the weather database, and downloads any image not yet on external storage. It then
 * deletes files the database no longer lists and sends the land id back through the intent's
 * ResultReceiver. IntentService handles one intent at a time on its worker thread, so mDb,
 * mWeather and threshold hold per-intent state. getForecast depends on getRealData having set
 * threshold first. Without external storage nothing runs and no result is sent.
 */
package com.sysato.radar.activities;

import android.app.IntentService;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.util.Log;

import com.sysato.radar.config.GlobalConfig;
import com.sysato.radar.database.DatabaseManager;
import com.sysato.radar.database.JSONParser;
import com.sysato.radar.database.WeatherDBAdapter;
import com.sysato.radar.model.WeatherData;
import com.sysato.radar.utils.StorageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends IntentService {

	private DatabaseManager mDb;
	private WeatherDBAdapter mWeather;	
	/**
	 * Holds the newest real-data datetime of the land being handled, compared as strings. The
	 * ordering is only chronological if the datetime strings sort that way. Each intent starts it
	 * afresh.
	 */
	private String threshold = "";
	

	//Main JSON Node Names
	private static final String TAG_PRODUCTS = "products";
	private static final String TAG_LAYERS = "layers";
	private static final String TAG_PATH = "path";
	private static final String TAG_RADARDATE = "radarDate";
	private static final String TAG_DATETIME = "datetime";
	
	public DownloadService(String name) {
		super(name);
	}
	/**
	 * The system creates services through a public no-argument constructor; the class name becomes
	 * the worker thread's name.
	 */
	public DownloadService() {
		this(DownloadService.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		try {
			// Loads the AsyncTask class on the main thread before any worker code runs; a failure
			// is only logged.
			Class.forName("android.os.AsyncTask");
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
		}
		super.onCreate();
	}
	
	/**
	 * Takes the layers of the fourth product entry, builds one non-forecast WeatherData per layer
	 * and raises threshold to the largest datetime seen. A null JSON gives an empty list, and a
	 * JSONException partway through keeps the layers already parsed.
	 */
	public ArrayList<WeatherData> getRealData(String path, int landNumber) {
		JSONParser jParser = new JSONParser();

		// Getting JSON from URL
		JSONObject json = jParser.getJSONFromUrl(path);
		ArrayList<WeatherData> weatherDataList = new ArrayList<WeatherData>();
		try {
			if(json != null){
				JSONArray layers = json.getJSONArray(TAG_PRODUCTS).getJSONObject(3)
						.getJSONArray(TAG_LAYERS);
				// Storing each json item in variable
				for (int k = 0; k < layers.length(); k++) {
					JSONObject layer = layers.getJSONObject(k);

					String weatherPath = layer.getString(TAG_PATH);
					String weatherRadarDate = layer.getString(TAG_RADARDATE);
					String weatherDateTime = layer.getString(TAG_DATETIME);

					// "" sorts before any non-empty string, so the first layer always sets
					// threshold. With datetimes "x" then "y", where "x" < "y", it ends as "y".
					if (threshold.compareTo(weatherDateTime) < 0) {
						threshold = weatherDateTime;
					}

					weatherDataList.add(new WeatherData(landNumber, weatherPath, weatherDateTime, weatherRadarDate, false));

	}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return weatherDataList;
	}

	/**
	 * Takes the layers of the second product entry and keeps only those whose datetime sorts after
	 * threshold. Example: with threshold "b" and layers "a", "b", "c", only "c" is kept. The feed
	 * gives no radarDate here, so the datetime fills both date fields.
	 */
	public ArrayList<WeatherData> getForecast(String path, int landNumber) {
		JSONParser jParser = new JSONParser();

		// Getting JSON from URL
		JSONObject json = jParser.getJSONFromUrl(path);

		ArrayList<WeatherData> weatherDataList = new ArrayList<WeatherData>();
		// geting JSON Array node
		try {
			if(json != null){
			JSONArray layers = json.getJSONArray(TAG_PRODUCTS).getJSONObject(1)
					.getJSONArray(TAG_LAYERS);
			// Storing each json item in variable
			for (int k = 0; k < layers.length(); k++) {
				JSONObject layer = layers.getJSONObject(k);

				String weatherPath = layer.getString(TAG_PATH);
				String weatherDateTime = layer.getString(TAG_DATETIME);

				if (threshold.compareTo(weatherDateTime) < 0) {
					weatherDataList.add(new WeatherData(landNumber, weatherPath, weatherDateTime, weatherDateTime, true));
				}

			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return weatherDataList;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(StorageHelper.isExternalStoragePresent()) {
		
		mDb = new DatabaseManager(this);
		mWeather = mDb.getWeatherDbAdapter();
		mWeather.open();
		
		// getExtras must be non-null; a missing "land_id" key reads as 0.
		int position = intent.getExtras().getInt("land_id");
				
			deleteOldEntries(position);
			// Folders are made for lands 1 to 17 on every intent, not only for this land.
			createFolders();
		
		ArrayList<WeatherData> listReal = new ArrayList<WeatherData>();
		ArrayList<WeatherData> listForecast = new ArrayList<WeatherData>();

			// Cleared so the previous intent's land cannot filter this land's forecast.
			threshold = "";
			listReal = getRealData(GlobalConfig.getLandReal(position), position);
			listForecast = getForecast(GlobalConfig.getLandForecast(position), position);
		
		// Real data first
		getFilesRealData(listReal, position);
		getFilesForecast(listForecast, position);
		
		// Runs after both insert passes, so every file recorded in this run is kept.
		deleteUnusedBitmaps(listReal, listForecast, position);

		mWeather.close();
		
		// The intent must carry "receiverTag"; the result code is always 0 and the bundle carries
		// the land id.
		ResultReceiver rec = intent.getParcelableExtra("receiverTag");
		Bundle b = new Bundle();
		b.putInt("land_id", position);
		rec.send(0, b );
		}
	}

	/**
	 * Lists this land's realdata and forecast folders and deletes each file whose absolute path is
	 * missing from getPathsInDb. listFiles needs the folders to exist, which createFolders ensures
	 * beforehand.
	 */
	private void deleteUnusedBitmaps(ArrayList<WeatherData> listReal, ArrayList<WeatherData> listForecast, int land_id) {	
		File real = new File(
                Environment.getExternalStorageDirectory() + "/.Niederschlagradar/"
                		+ land_id + "/realdata/");
		
		File[] realListFiles = real.listFiles();
		
		ArrayList<String> pathsInDatabase = mWeather.getPathsInDb();
		
		for (int i = 0; i < realListFiles.length; i++) {
			if(!pathsInDatabase.contains(realListFiles[i].getAbsolutePath())) {
				realListFiles[i].delete();
			}
		}
		
		
		File forecast = new File(
                Environment.getExternalStorageDirectory() + "/.Niederschlagradar/"
                		+ land_id + "/forecast/");
		
		File[] forecastListFiles = forecast.listFiles();
		
		// Forecast files are checked against the same list of database paths as real-data files.
		for (int j = 0; j < forecastListFiles.length; j++) {
			if(!pathsInDatabase.contains(forecastListFiles[j].getAbsolutePath())) {
				forecastListFiles[j].delete();
			}
		}	
	}
	
	/**
	 * Lands are numbered 1 to 17 here; each one gets its own realdata and forecast folders.
	 */
	private void createFolders()  {	
		
		for(int i=1; i<=17; i++) {
			StorageHelper.createDirIfNotExists("/.Niederschlagradar/"+i+"/realdata");
			StorageHelper.createDirIfNotExists("/.Niederschlagradar/"+i+"/forecast");
		}
	}

	private void deleteOldEntries(int land_id) {
		mWeather.deleteOldEntries(land_id);
	}

	
	/**
	 * substring keeps the last slash, so a path ending "/abc.png" yields ".../realdata//abc.png",
	 * and File collapses that to ".../realdata/abc.png". The row is inserted before the download,
	 * so deleteUnusedBitmaps keeps the file. A failed download leaves the row with no file, and
	 * the next run tries again because the file is still missing.
	 */
	private void getFilesRealData(ArrayList<WeatherData> list, int land_id) {
		File file = null;
		for(WeatherData item : list) {
		int lastSlashIndex = item.getPath().lastIndexOf('/');
		file = new File(Environment.getExternalStorageDirectory() + "/.Niederschlagradar/"+land_id+"/realdata/", item.getPath().substring(lastSlashIndex));
		mWeather.insert(item.getLandID(), file.getPath(), item.getRadarDate(), item.getDateTime(), item.isForecast() ? 1 : 0);	
			if(!file.exists()) {
				downloadBitmap(item.getPath(), file.getAbsolutePath());
			}
		}	
	}
	
	/**
	 * Same steps as getFilesRealData, writing into the forecast folder.
	 */
	private void getFilesForecast(ArrayList<WeatherData> list, int land_id) {
		File file = null;
		for(WeatherData item : list) {
		int lastSlashIndex = item.getPath().lastIndexOf('/');
		file = new File(Environment.getExternalStorageDirectory() + "/.Niederschlagradar/"+land_id+"/forecast/", item.getPath().substring(lastSlashIndex));
		mWeather.insert(item.getLandID(), file.getPath(), item.getRadarDate(), item.getDateTime(), item.isForecast() ? 1 : 0 );	
			if(!file.exists()) {
				downloadBitmap(item.getPath(), file.getAbsolutePath());
			}
		}	
	}
	
    /**
     * Returns true only after the whole body has been written. A non-200 status, a missing entity
     * or any exception yields false, an exception also deletes the partly written file, and the
     * client is closed in every case.
     */
    static boolean downloadBitmap(String url, String path) {
        final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        final HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) { 
                Log.w("ImageDownloader", "Error " + statusCode + 
                        " while retrieving bitmap from " + url); 
                return false;
            }
            
            final HttpEntity entity = response.getEntity();
            if (entity == null) {
                return false;
            }
                InputStream inputStream = null;
                OutputStream output = null;
                try {
                    inputStream = entity.getContent(); 
                    output = new FileOutputStream(new File(path));

                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    byte data[] = new byte[1024];
                    int count;

                    while ((count = inputStream.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
             
                    inputStream.close();
                    
                    output.flush();
                    output.close();

                } finally {
                    if (output != null) {
                        output.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();  
                    }
                    // Releases the entity's content whether the copy succeeded or not.
                    entity.consumeContent();
                }
        } catch (Exception e) {
            // Aborting releases the connection before the partial file is removed.
            getRequest.abort();
            // A broken download leaves no partial file, so the next run fetches it again.
            new File(path).delete();
            return false;
        } finally {
            if (client != null) {
                client.close();
            }
        }

        return true;
    }


}
