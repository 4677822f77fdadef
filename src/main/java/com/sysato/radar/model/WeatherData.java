/*
 * Plain mutable record of a region id, a path string, two date strings, a forecast flag and an
 * optional Bitmap, read and changed through getters and setters.
 */
package com.sysato.radar.model;

import android.graphics.Bitmap;

public class WeatherData {

    private int landID;
    private String path;
    private String dateTime;
    private String radarDate;
    private boolean forecast;
    private Bitmap bitmap;

    public WeatherData(int id, String path, String dateTime, String radarDate, boolean forecast) {

        this.landID = id;
        this.path = path;
        this.dateTime = dateTime;
        this.radarDate = radarDate;
        this.forecast = forecast;
        // The image is not set at construction; it stays null until setBitmap is called, so
        // callers of getBitmap must handle null.
        this.bitmap = null;

    }

    public int getLandID() {
        return landID;
    }

    public void setLandID(int landID) {
        this.landID = landID;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getRadarDate() {
        return radarDate;
    }

    public void setRadarDate(String radarDate) {
        this.radarDate = radarDate;
    }

    public boolean isForecast() {
        return forecast;
    }

    public void setForecast(boolean forecast) {
        this.forecast = forecast;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        // Stores the given reference as it is; passing null clears the image again.
        this.bitmap = bitmap;
    }
}
