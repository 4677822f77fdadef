/*
 * Holds a longitude/latitude rectangle and tests whether a location lies strictly inside it.
 */
package com.sysato.radar.utils;

import android.location.Location;

public class LocationBorders {

	public double fromX;
	public double fromY;
	public double toX;
	public double toY;
	
	public LocationBorders(double fromX, double fromY, double toX, double toY) {
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
	}
	
	/**
	 * Comparisons are strict, so a location exactly on an edge counts as outside.
	 */
	public boolean inBorders(Location loc) {
		if(loc.getLongitude() > this.fromX && loc.getLongitude() < this.toX 
				&& loc.getLatitude() > this.fromY && loc.getLatitude() < this.toY) {
			return true;
		}
		return false;
	}
}
