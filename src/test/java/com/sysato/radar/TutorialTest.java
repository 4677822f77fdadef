/*
 * Checks the tutorial's five pages and what its button does on each, depending on the "first" flag
 * in NiederPrefs. The button is looked up on the fragment the pager currently shows, by the tag
 * FragmentPagerAdapter gives each page. The main looper is idled after every page change so that
 * fragment exists before the lookup. Without the flag, the button on the first page moves one page
 * on. On the last page it stores the flag, opens the radar screen and finishes. With the flag
 * already set, the last page's button only finishes.
 */
package com.sysato.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.sysato.radar.activities.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("NiederPrefs", Context.MODE_PRIVATE);

	/**
	 * Finds the button on the current page's fragment. getView throws if that fragment has not
	 * been created yet, hence the idling before each call.
	 */
	private static Button button(TutorialActivity tutorial, ViewPager pager) {
		return (Button) tutorial.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem())
				.getView().findViewById(R.id.back_button);
	}

	@Test
	public void nextMovesOnePageAndDoneOnTheLastStoresFirstAndOpensTheRadar() {
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());

		button(tutorial, pager).performClick();
		// The page change and its fragment only settle after the looper runs.
		ShadowLooper.idleMainLooper();
		assertEquals(1, pager.getCurrentItem());

		// false jumps straight to the last page without the scroll animation.
		pager.setCurrentItem(4, false);
		ShadowLooper.idleMainLooper();
		Button done = button(tutorial, pager);
		assertEquals("Fertig", done.getText().toString());
		done.performClick();

		assertTrue(prefs.getBoolean("first", false));
		assertEquals(NiederActivity.class.getName(),
				shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void doneFromTheMenuOnlyClosesTheTutorial() {
		// Setting the flag before the tutorial starts switches the last page's button to only
		// closing the screen.
		prefs.edit().putBoolean("first", true).commit();
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
		pager.setCurrentItem(4, false);
		ShadowLooper.idleMainLooper();
		// Reading the last page's text confirms the page 4 fragment is the one showing.
		assertEquals("Wetter für dich",
				((TextView) tutorial.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":4")
						.getView().findViewById(R.id.yolo)).getText().toString());

		button(tutorial, pager).performClick();

		// No activity is started; the tutorial just finishes.
		assertNull(shadowOf(tutorial).getNextStartedActivity());
		assertTrue(tutorial.isFinishing());
	}
}
