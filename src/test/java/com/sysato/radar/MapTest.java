/*
 * Robolectric tests of the map. A touch at a colour-table cell picks the land to show, and a
 * second touch returns to the overview. Location fixes simulated before start place or hide the
 * pin. LocationBorders decides edge cases directly. One test serves a real frame through Host's
 * local radar server and runs the download services the touch started.
 */
package com.sysato.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysato.radar.utils.LocationBorders;
import com.sysato.radar.utils.LocationChecker;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import radarserver.RadarServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Rule
	public TemporaryFolder frames = new TemporaryFolder();
	private NiederActivity radar;

	private static Location at(String provider, double latitude, double longitude, long time) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		return location;
	}

	/**
	 * Fixes are fed in before the activity is built so that they are already the last known
	 * locations when it starts; 30 ms of idling runs its startup posts.
	 */
	private void startRadar(Location... fixes) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (Location fix : fixes) {
			shadowOf(manager).simulateLocation(fix);
		}
		radar = Robolectric.buildActivity(NiederActivity.class).setup().get();
		ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
	}

	/** Touches the map where color_table2 (5 x 4 cells of 60 x 81 pixels) has the given cell. */
	private void touch(int cell) {
		ImageView cities = (ImageView) radar.findViewById(R.id.cities_image);
		// Table pixels scale to view pixels by width over 300. Cell n is column n % 5 and row n /
		// 5, touched at its centre offset (30, 40). For example, cell 8 is at column 3, row 1,
		// which gives (210, 121) in table pixels.
		float toView = cities.getWidth() / 300f;
		cities.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				(cell % 5 * 60 + 30) * toView, (cell / 5 * 81 + 40) * toView, 0));
		ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
	}

	private String title() {
		return ((TextView) radar.findViewById(R.id.main_text)).getText().toString();
	}

	private int pin() {
		return radar.findViewById(R.id.pin).getVisibility();
	}

	@Test
	public void aTouchOnTheOverviewShowsTheLandOfThatColourAndAnyTouchReturns() throws Exception {
		RadarServer server = Host.startServer(frames.getRoot());
		// One real frame for land 3; the hour label checked below must come from this frame after
		// the download.
		Host.frame(frames.getRoot(), 3, "real", "202612160700");
		startRadar();

		touch(1);
		assertEquals("Bayern", title());
		assertEquals(R.drawable.hinter_deadm102_cities,
				shadowOf(((ImageView) radar.findViewById(R.id.cities_image)).getDrawable()).getCreatedFromResId());
		// Touching a land started the download service; running it and idling 500 ms brings the
		// frame's hour onto the map.
		Host.runStartedServices();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("08:00", ((TextView) radar.findViewById(R.id.hour)).getText().toString());
		// From here on, touches may start services that are never run, so only titles are checked.
		server.stop();

		// A touch inside a land returns to the overview. A touch on the overview at cell 16 picks
		// no land, so the title stays the same.
		touch(16);
		assertEquals("Deutschland", title());
		touch(16);
		assertEquals("Deutschland", title());
		touch(5);
		assertEquals("Hamburg", title());
		touch(5);
		touch(8);
		assertEquals("Niedersachsen", title());
	}

	@Test
	public void thePinShowsWhereTheLastFixLiesInsideTheShownLand() {
		// This fix lies inside the overview map. The pin's top margin must fall between a quarter
		// and half of the map height.
		startRadar(at(LocationManager.NETWORK_PROVIDER, 51.31, 9.5, 1000));
		assertEquals(View.VISIBLE, pin());
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) radar.findViewById(R.id.pin).getLayoutParams();
		int height = radar.findViewById(R.id.cities_image).getHeight();
		assertTrue(place.topMargin > height / 4 && place.topMargin < height / 2);

		// In the map of land 1 the fix lies outside, so the pin hides; touching again returns to
		// the overview and shows it.
		touch(1);
		assertEquals(View.INVISIBLE, pin());
		touch(1);
		assertEquals(View.VISIBLE, pin());
	}

	@Test
	public void gpsWinsOnlyWithANewerFix() {
		// A GPS fix with the later time (2000 against 1000) is used and lies on the map. When the
		// times are equal the network fix, which lies outside the map, is used instead and the pin
		// hides.
		startRadar(at(LocationManager.GPS_PROVIDER, 51.31, 9.5, 2000), at(LocationManager.NETWORK_PROVIDER, 48.85, 2.35, 1000));
		assertEquals(View.VISIBLE, pin());
		startRadar(at(LocationManager.GPS_PROVIDER, 51.31, 9.5, 1000), at(LocationManager.NETWORK_PROVIDER, 48.85, 2.35, 1000));
		assertEquals(View.INVISIBLE, pin());
	}

	@Test
	public void aPointOnABordersEdgeIsOutsideAndPositionsOutsideTheLandsHoldNoPoint() {
		LocationBorders berlin = LocationChecker.getLocation(4);
		double latitude = (berlin.fromY + berlin.toY) / 2;
		// Bounds are strict: a point just inside fromX counts, while one exactly on fromX, or
		// exactly on toY, is outside.
		assertTrue(berlin.inBorders(at("test", latitude, berlin.fromX + 0.001, 0)));
		assertFalse(berlin.inBorders(at("test", latitude, berlin.fromX, 0)));
		assertFalse(berlin.inBorders(at("test", berlin.toY, berlin.toX - 0.001, 0)));
		// Land 0 rejects the point 0, 0, and land 18 rejects even the point the pin tests show on
		// the overview.
		assertFalse(LocationChecker.getLocation(0).inBorders(at("test", 0, 0, 0)));
		assertFalse(LocationChecker.getLocation(18).inBorders(at("test", 51.31, 9.5, 0)));
	}
}
