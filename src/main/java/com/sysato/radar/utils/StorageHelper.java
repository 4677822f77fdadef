package com.sysato.radar.utils;

import android.os.Environment;

import java.io.File;

public class StorageHelper {

	public static boolean isExternalStoragePresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Creates the folder at the given path under external storage, with its parents. */
	public static boolean createDirIfNotExists(String path) {
		File dir = new File(Environment.getExternalStorageDirectory(), path);
		return dir.isDirectory() || dir.mkdirs();
	}
}
