/*
 * Robolectric tests of the main activity's list of lands and menu entries, which sits on pager
 * page 1 beside the map on page 0. Each test builds a fresh activity and drives it by item clicks,
 * key presses, button clicks and synthetic swipes. It then checks the pager page, the shown map's
 * title and background, started services and activities, and analytics events read back from log
 * lines under the tag "EasyTracker".
 */
package com.sysato.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysato.radar.activities.ImprintActivity;
import com.sysato.radar.activities.PrivacyActivity;
import com.sysato.radar.activities.TutorialActivity;
import com.sysato.radar.views.CustomViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private NiederActivity radar;
	private CustomViewPager pager;
	private ListView list;

	@Before
	public void startRadar() {
		// setup runs create, start, resume and visible, so the views exist and are laid out before
		// the lookups below.
		radar = Robolectric.buildActivity(NiederActivity.class).setup().get();
		pager = (CustomViewPager) radar.findViewById(R.id.pager);
		list = (ListView) radar.findViewById(android.R.id.list);
	}

	private void click(int row) {
		// getView builds a throwaway row only to satisfy performItemClick, with the id equal to
		// the position; idling runs whatever the click posted.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		ShadowLooper.idleMainLooper();
	}

	/** The title of the map on top: a land chosen from the list, else the pager's map. */
	private String title() {
		android.support.v4.app.Fragment chosen = radar.getSupportFragmentManager().findFragmentById(R.id.RelativeLayout1);
		return ((TextView) (chosen != null ? chosen.getView() : radar.getWindow().getDecorView()).findViewById(R.id.main_text)).getText().toString();
	}

	private static List<String> events(String action) {
		List<String> events = new ArrayList<>();
		// Events are counted from the log, so a test clears ShadowLog before the action whose
		// events it counts.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
			if (item.msg.contains(action)) {
				events.add(item.msg);
			}
		}
		return events;
	}

	private void key(int code) {
		// Sends both halves of a key press, so a handler acting on either key-down or key-up sees
		// it.
		radar.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		radar.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theHeaderDoesNothingARegionShowsItsMapAndTheBackKeyBringsTheOverviewBack() {
		// Row 0 is the header, lands follow, and menu entries come later; the row indices used in
		// these tests depend on this order.
		assertEquals(28, list.getAdapter().getCount());
		assertEquals("Region wählen", list.getAdapter().getItem(0));
		assertEquals("Bayern", list.getAdapter().getItem(3));
		assertEquals("Datenschutz", list.getAdapter().getItem(23));
		pager.setCurrentItem(1, false);

		// Cleared so that only services started by the clicks below are seen.
		shadowOf(app).clearStartedServices();
		click(0);
		assertNull(radar.getSupportFragmentManager().findFragmentById(R.id.RelativeLayout1));
		assertNull(shadowOf(app).getNextStartedService());

		click(3);
		// Idling a second lets the pager's scroll back to the map finish before its page is read.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Bayern", title());
		assertEquals(R.drawable.hinter_deadm102, shadowOf(((ImageView) radar.getSupportFragmentManager()
				.findFragmentById(R.id.RelativeLayout1).getView().findViewById(R.id.background_image)).getDrawable()).getCreatedFromResId());

		// The first back leaves the chosen land for the overview; the second, with nothing left to
		// undo, finishes the activity.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals("Deutschland", title());
		assertFalse(radar.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(radar.isFinishing());
	}

	@Test
	public void theMenuButtonMenuKeyBannerSwipeAndBackKeyOpenAndCloseTheList() {
		radar.findViewById(R.id.main_menu).performClick();
		assertEquals(1, pager.getCurrentItem());
		radar.findViewById(R.id.main_menu).performClick();
		assertEquals(0, pager.getCurrentItem());

		ShadowLog.clear();
		// Selecting the previous page while already on the map leaves the pager there and logs no
		// menu event.
		radar.onViewPagerSelected(NiederActivity.Direction.PREVIOUS);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(0, events("menu").size());

		key(KeyEvent.KEYCODE_MENU);
		assertEquals(1, pager.getCurrentItem());
		// Back on the open list closes it instead of finishing the activity.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, pager.getCurrentItem());
		assertFalse(radar.isFinishing());

		radar.findViewById(R.id.banner).performClick();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(1, pager.getCurrentItem());
		// 27 is the last row index, so the banner opens the list scrolled to its end.
		assertEquals(27, list.getLastVisiblePosition());

		ShadowLog.clear();
		// A rightward drag closes the list and a leftward one reopens it, each logging one swipe
		// event.
		swipe(20, 300);
		assertEquals(0, pager.getCurrentItem());
		swipe(300, 20);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, events("menu close / swipe").size());
		assertEquals(1, events("menu open / swipe").size());
	}

	private void swipe(float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		// Ten moves 10 ms apart, ending in an up 10 ms after the last move, give the pager a
		// gradual drag rather than a single jump.
		for (int step = 1; step <= 10; step++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * step / 10, 200, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, 200, 0));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
	}

	@Test
	public void theMenuEntriesStartWhatTheyName() {
		// With activity checking on, an intent that no activity resolves fails. The fake browser
		// registered for http VIEW lets web links through, while the market entry falls back to
		// its error toast.
		shadowOf(app).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

		// Rows 19 to 24 are, in turn, the market, tutorial, web FAQ, imprint, privacy and store
		// entries.
		click(19);
		assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast());
		click(20);
		assertEquals(TutorialActivity.class.getName(), started().resolveActivityInfo(app.getPackageManager(), 0).name);
		click(21);
		assertEquals("http://radar-app.example/faq", started().getDataString());
		click(22);
		assertEquals(ImprintActivity.class.getName(), started().resolveActivityInfo(app.getPackageManager(), 0).name);
		click(23);
		assertEquals(PrivacyActivity.class.getName(), started().resolveActivityInfo(app.getPackageManager(), 0).name);
		click(24);
		assertEquals("http://play.google.com/store/apps/details?id=com.sysato.androidclient", started().getDataString());
	}

	private Intent started() {
		// Each call takes the next started activity from a queue, so clicks and these checks must
		// pair up in order.
		return shadowOf(radar).getNextStartedActivity();
	}
}
