/*
 * Exercises the radar download service and the radar screen under Robolectric, against a local
 * HTTP server that serves frame images from a temporary folder. Each test lays out frames in that
 * folder first. It then either starts the download service directly through download, which
 * records every land id the receiver reports, or builds the radar activity and runs the service
 * that the activity starts. Results are read three ways: database rows through rows, image files
 * under external storage through stored, and the views after play advances the main looper's
 * clock. The server is started before each test and stopped after it.
 */
package com.sysato.radar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sysato.radar.activities.DownloadService;
import com.sysato.radar.database.DatabaseManager;
import com.sysato.radar.fragments.MainViewFragment;
import com.sysato.radar.model.WeatherData;
import com.sysato.radar.utils.MyResultReceiver;
import com.sysato.radar.views.PlayerMenu;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import radarserver.RadarServer;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {

	/**
	 * Folder handed to Host.startServer as the server's frame root. JUnit deletes it after each
	 * test, so frames never carry over between tests.
	 */
	@Rule
	public TemporaryFolder frames = new TemporaryFolder();
	private RadarServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Land ids in the order the receiver reports them. One entry per download is expected, for
	 * failed downloads too.
	 */
	private final List<Integer> reported = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = Host.startServer(frames.getRoot());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The callback appends the land_id from each result bundle to reported. The assertions read
	 * reported as soon as this returns, so they rely on Host.runStartedServices having run the
	 * service and its report by then.
	 */
	private void download(int land) throws Exception {
		MyResultReceiver receiver = new MyResultReceiver(new Handler());
		receiver.setReceiver((int code, Bundle data) -> reported.add(data.getInt("land_id")));
		app.startService(new Intent(app, DownloadService.class).putExtra("land_id", land).putExtra("receiverTag", receiver));
		Host.runStartedServices();
	}

	/** Downloads land 4 from a server that answers every request with the handler. */
	private void downloadFrom(HttpHandler handler) throws Exception {
		// Port 0 lets the system pick a free port, which is then read back and put into the
		// radar.server property.
		HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		other.createContext("/", handler);
		other.start();
		System.setProperty("radar.server", "http://localhost:" + other.getAddress().getPort());
		download(4);
		other.stop(0);
	}

	/**
	 * Turns each stored row of the land into "<stamp> real" or "<stamp> forecast", in the
	 * adapter's order. Along the way it asserts that the file each row names exists, so a row left
	 * without its image fails the test.
	 */
	private List<String> rows(int land) {
		DatabaseManager db = new DatabaseManager(app);
		ArrayList<WeatherData> data = db.getWeatherDbAdapter().open().getData(land);
		db.close();
		List<String> rows = new ArrayList<>();
		for (WeatherData frame : data) {
			assertTrue(new File(frame.getPath()).isFile());
			rows.add(frame.getRadarDate() + (frame.isForecast() ? " forecast" : " real"));
		}
		return rows;
	}

	/**
	 * File.list returns null for a missing folder, and Arrays.sort then throws. A folder the
	 * download never made therefore fails the test instead of matching an empty array.
	 */
	private static String[] stored(int land, String kind) {
		String[] names = new File(Environment.getExternalStorageDirectory(), ".Niederschlagradar/" + land + "/" + kind).list();
		Arrays.sort(names);
		return names;
	}

	/**
	 * Real frames at 12:00 and 12:05, forecasts at 12:05 and 12:10. The 12:05 forecast is not
	 * newer than the newest real frame, so only the 12:10 forecast is expected, listed after the
	 * real frames.
	 */
	@Test
	public void downloadStoresTheFramesAndDropsForecastsNotNewerThanTheNewestRealFrame() throws Exception {
		Host.frame(frames.getRoot(), 3, "real", "202612161200");
		Host.frame(frames.getRoot(), 3, "real", "202612161205");
		Host.frame(frames.getRoot(), 3, "forecast", "202612161205");
		Host.frame(frames.getRoot(), 3, "forecast", "202612161210");

		download(3);

		assertEquals(Arrays.asList(3), reported);
		assertEquals(Arrays.asList("202612161200 real", "202612161205 real", "202612161210 forecast"), rows(3));
		assertArrayEquals(new String[] { "202612161200.png", "202612161205.png" }, stored(3, "realdata"));
		assertArrayEquals(new String[] { "202612161210.png" }, stored(3, "forecast"));
	}

	@Test
	public void aSecondDownloadReplacesTheRowsAndDeletesImagesThatNoRowNames() throws Exception {
		Host.frame(frames.getRoot(), 2, "real", "202612161200");
		Host.frame(frames.getRoot(), 2, "forecast", "202612161210");
		download(2);
		// Deletes the frame image that Host.frame placed in the served folder, so the next
		// download no longer sees 12:00.
		new File(frames.getRoot(), "2/real/202612161200.png").delete();
		Host.frame(frames.getRoot(), 2, "real", "202612161215");

		download(2);

		// The 12:10 forecast is still served, but it is not newer than the new 12:15 real frame,
		// so it is dropped. Images from the first download are gone because no row names them any
		// more.
		assertEquals(Arrays.asList("202612161215 real"), rows(2));
		assertArrayEquals(new String[] { "202612161215.png" }, stored(2, "realdata"));
		assertArrayEquals(new String[0], stored(2, "forecast"));
	}

	@Test
	public void anUnreachableServerBadJsonOrABrokenImageLeaveNoFramesAndStillReport() throws Exception {
		// A first successful download leaves stored rows, so each failure below must also leave
		// the land with no rows.
		Host.frame(frames.getRoot(), 4, "real", "202612161200");
		download(4);
		server.stop();

		// With the server stopped, the download cannot connect, yet it still reports land 4.
		download(4);
		assertEquals(Arrays.asList(4, 4), reported);
		assertEquals(Arrays.asList(), rows(4));

		// An HTML page sent with status 200 where JSON is expected.
		downloadFrom(exchange -> {
			byte[] body = "<html>down for maintenance</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		assertEquals(Arrays.asList(4, 4, 4), reported);
		assertEquals(Arrays.asList(), rows(4));

		// The JSON has the server's layout: no forecast layers in products entry 1 and one real
		// layer in entry 3, whose path points back at this same server. Each image request gets
		// status 200 with a promised length of 1000 bytes, but only 10 zero bytes are written
		// before the exchange closes.
		downloadFrom(exchange -> {
			String layer = "{\"path\":\"http://localhost:" + exchange.getLocalAddress().getPort()
					+ "/4/real/202612161200.png\",\"radarDate\":\"202612161200\",\"datetime\":\"202612161200\"}";
			boolean json = exchange.getRequestURI().getPath().endsWith(".json");
			byte[] body = json ? ("{\"products\":[{},{\"layers\":[]},{},{\"layers\":[" + layer + "]}]}").getBytes("UTF-8") : new byte[10];
			exchange.sendResponseHeaders(200, json ? body.length : 1000);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		assertEquals(Arrays.asList(4, 4, 4, 4), reported);
		// Nothing from the cut-short image is kept in realdata.
		assertArrayEquals(new String[0], stored(4, "realdata"));
	}

	/**
	 * Set by startRadar. A test that calls it twice sees only the second activity.
	 */
	private ActivityController<NiederActivity> started;
	private NiederActivity radar;
	private TextView hour;
	private View forecast;

	/**
	 * setup runs the activity through create, start, resume and visible before its views are
	 * looked up.
	 */
	private void startRadar() throws Exception {
		started = Robolectric.buildActivity(NiederActivity.class).setup();
		radar = started.get();
		hour = (TextView) radar.findViewById(R.id.hour);
		forecast = radar.findViewById(R.id.forecast);
	}

	/**
	 * Land 1 gets real frames at 12:00 and 12:05 and a forecast at 23:10. The forecast is newer
	 * than the newest real frame, so all three play in a cycle.
	 */
	private void framesOfGermany() throws Exception {
		Host.frame(frames.getRoot(), 1, "real", "202612161200");
		Host.frame(frames.getRoot(), 1, "real", "202612161205");
		Host.frame(frames.getRoot(), 1, "forecast", "202612162310");
	}

	/**
	 * Advances the main looper's clock by millis and runs every task due by then. This is what
	 * moves the player from frame to frame.
	 */
	private void play(int millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	@Test
	public void theOverviewDownloadsThenPlaysItsFramesWithTheHourInCet() throws Exception {
		framesOfGermany();
		startRadar();
		// Until the service the activity started has run, the load bar shows and the hour slider
		// is disabled.
		assertEquals(View.VISIBLE, radar.findViewById(R.id.load_bar).getVisibility());
		assertFalse(radar.findViewById(R.id.hour_seekbar).isEnabled());

		Host.runStartedServices();
		assertEquals(View.INVISIBLE, radar.findViewById(R.id.load_bar).getVisibility());
		assertTrue(radar.findViewById(R.id.hour_seekbar).isEnabled());
		assertEquals(View.VISIBLE, hour.getVisibility());

		// Each 500 ms of looper time shows the next frame, one hour later than its stamp. For
		// example, 12:05 reads 13:05 and 23:10 reads 00:10. After the forecast, the cycle wraps
		// back to the first real frame, 13:00.
		play(500);
		assertEquals("13:05", hour.getText().toString());
		assertEquals(View.INVISIBLE, forecast.getVisibility());
		play(500);
		assertEquals("00:10", hour.getText().toString());
		assertEquals(View.VISIBLE, forecast.getVisibility());
		play(500);
		assertEquals("13:00", hour.getText().toString());
		assertEquals(View.INVISIBLE, forecast.getVisibility());
	}

	@Test
	public void thePlayerPausesStepsSeeksChangesSpeedAndSlides() throws Exception {
		framesOfGermany();
		startRadar();
		Host.runStartedServices();
		PlayerMenu player = (PlayerMenu) radar.findViewById(R.id.playerMenu1);
		View next = radar.findViewById(R.id.next);
		View back = radar.findViewById(R.id.back);

		play(500);
		next.performClick();
		assertEquals("13:05", hour.getText().toString());

		// While paused, the hour holds at 13:05 through 2000 ms. Next and back each step one
		// frame, wrapping from 00:10 round to 13:00 and back again.
		radar.findViewById(R.id.start_pause).performClick();
		assertTrue(player.isPause());
		play(2000);
		assertEquals("13:05", hour.getText().toString());
		next.performClick();
		assertEquals("00:10", hour.getText().toString());
		next.performClick();
		assertEquals("13:00", hour.getText().toString());
		back.performClick();
		assertEquals("00:10", hour.getText().toString());

		((SeekBar) radar.findViewById(R.id.speed_seekbar)).setProgress(7);
		((SeekBar) radar.findViewById(R.id.hour_seekbar)).setProgress(1);
		play(40);
		assertEquals("13:05", hour.getText().toString());
		assertEquals(100, player.getInterval());
		radar.findViewById(R.id.start_pause).performClick();
		assertFalse(player.isPause());
		// Once resumed, one 100 ms interval brings the next frame, 00:10.
		play(100);
		assertEquals("00:10", hour.getText().toString());

		// The menu starts slid down by a positive translation. One toggle click slides it to 0 and
		// shows the down selector; a second click returns it and shows the up selector.
		float down = player.getTranslationY();
		assertTrue(down > 0);
		ImageButton toggle = (ImageButton) radar.findViewById(R.id.toggle);
		toggle.performClick();
		play(500);
		assertEquals(0f, player.getTranslationY(), 0.1f);
		assertEquals(R.drawable.btn_down_selector, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		toggle.performClick();
		play(500);
		assertEquals(down, player.getTranslationY(), 0.1f);
		assertEquals(R.drawable.btn_up_selector, shadowOf(toggle.getDrawable()).getCreatedFromResId());

		// After destroy, advancing the clock must leave no task scheduled on the main looper,
		// which means the player has stopped posting frame steps.
		started.pause().stop().destroy();
		play(1000);
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void offlineTheErrorShowsAndTheStoredFramesPlay() throws Exception {
		framesOfGermany();
		// Frames are stored first, and then the active network is removed, so the screen has to
		// play what is stored.
		download(1);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		startRadar();
		View error = radar.findViewById(R.id.error);
		// No service is started while offline, and the error shows.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(View.VISIBLE, error.getVisibility());
		play(500);
		assertEquals("13:05", hour.getText().toString());
		// By 3000 ms of looper time in all, the error has hidden by itself.
		play(2500);
		assertEquals(View.GONE, error.getVisibility());

		// On a fresh start, the error button hides the error at once.
		startRadar();
		error = radar.findViewById(R.id.error);
		assertEquals(View.VISIBLE, error.getVisibility());
		radar.findViewById(R.id.err_button).performClick();
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void dataIsStaleFromFiveMinutesAndFreshDataIsNotDownloadedAgain() throws Exception {
		framesOfGermany();
		download(1);
		// 299000 ms is one second short of five minutes, so the data counts as fresh and no
		// service is started.
		app.getSharedPreferences("NiederPrefs", Context.MODE_PRIVATE).edit().putLong("land_1", System.currentTimeMillis() - 299000).commit();

		startRadar();
		assertNull(shadowOf(app).getNextStartedService());
		play(500);
		assertEquals("13:05", hour.getText().toString());

		// FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>",
		// so this finds page 0.
		MainViewFragment map = (MainViewFragment) radar.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		assertFalse(map.isDataTooOld(1));
		// Exactly 300000 ms, five minutes, already counts as too old.
		app.getSharedPreferences("NiederPrefs", Context.MODE_PRIVATE).edit().putLong("land_1", System.currentTimeMillis() - 300000).commit();
		assertTrue(map.isDataTooOld(1));
	}
}
