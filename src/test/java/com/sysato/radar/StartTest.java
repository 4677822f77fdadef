/*
 * Checks the two paths of the start screen, chosen by the "first" flag in the NiederPrefs
 * preferences. With no flag, the start activity opens the tutorial at once and finishes. With the
 * flag set, it shows a splash and waits on the main looper, then opens the radar screen with a
 * fade-in and finishes. The second test builds the radar screen from the very intent it was sent
 * and checks its first page and its list.
 */
package com.sysato.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.sysato.radar.activities.StartActivity;
import com.sysato.radar.activities.TutorialActivity;
import com.sysato.radar.views.CustomViewPager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartOpensTheTutorial() {
		// Robolectric gives each test fresh preferences, so the first flag is unset here.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	@Test
	public void laterStartShowsTheSplashThenTheRadar() {
		RuntimeEnvironment.getApplication().getSharedPreferences("NiederPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("first", true).commit();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(View.GONE, start.findViewById(R.id.pager).getVisibility());
		// The hand-off falls between 1400 and 1500 ms of looper time: nothing has started at 1400.
		ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(start).getNextStartedActivity());

		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(NiederActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(R.anim.fade_in, shadowOf(start).getPendingTransitionEnterAnimationResourceId());
		assertTrue(start.isFinishing());

		// Built from the captured intent, so the radar screen receives whatever the start screen
		// put in it.
		NiederActivity radar = Robolectric.buildActivity(NiederActivity.class, next).setup().get();
		CustomViewPager pager = (CustomViewPager) radar.findViewById(R.id.pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Deutschland", ((TextView) radar.findViewById(R.id.main_text)).getText().toString());
		ListView list = (ListView) radar.findViewById(android.R.id.list);
		// The list on the first page is expected to hold 28 entries.
		assertEquals(28, list.getAdapter().getCount());
	}
}
