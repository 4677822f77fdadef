/*
 * Follows the chain of activities the app starts from its launcher entry, building each one under
 * Robolectric until a screen starts no further activity. The launcher activity is found through
 * the package manager. Each next intent is taken from the shadow of the screen just reached. Every
 * screen gets 1500 ms of main looper time, enough for the start screen's delayed hand-off. On the
 * radar screen, the started download service runs first, and the map name and frame hour are
 * printed.
 */
package com.sysato.radar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import radarserver.RadarServer;

/**
 * Starts the app as the launcher does, against the radar server stand-in on stubs/radar-frames,
 * and prints the screens it reaches. Not part of the test run: mvn test -Dtest=StartApp, with
 * -Dfirst=true for a start after the tutorial was done.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		RadarServer server = Host.startServer(new File("stubs/radar-frames"));
		// Boolean.getBoolean reads the system property, so -Dfirst=true sets the preference that
		// skips the tutorial.
		if (Boolean.getBoolean("first")) {
			RuntimeEnvironment.getApplication().getSharedPreferences("NiederPrefs", Context.MODE_PRIVATE).edit().putBoolean("first", true).commit();
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.sysato.radar");
		// get(0) throws if no activity answers the launcher intent.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName("com.sysato.radar", launcher.activityInfo.name);
		while (launch != null) {
			// The intent is passed along so the activity receives its extras, as it would from the
			// previous screen.
			Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			System.out.println("Reached " + screen.getClass().getSimpleName());
			if (screen instanceof NiederActivity) {
				Host.runStartedServices();
			}
			ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
			if (screen instanceof NiederActivity) {
				System.out.println("Map " + ((TextView) screen.findViewById(R.id.main_text)).getText()
						+ ", radar frame of " + ((TextView) screen.findViewById(R.id.hour)).getText());
			}
			// Null once the screen started nothing, which ends the loop.
			launch = shadowOf(screen).getNextStartedActivity();
		}
		server.stop();
	}
}
