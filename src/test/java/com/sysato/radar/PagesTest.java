/*
 * Robolectric tests of the pages beside the map. They cover the imprint page's handling of phone
 * and mail links, and how the privacy switch gates analytics logging. They also check the crash
 * dialog's texts under a German locale, and that the website button and map banner start browser
 * intents. The imprint test wraps the window callback to capture the menu a phone link opens, then
 * drives that menu's items directly.
 */
package com.sysato.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.sysato.radar.activities.ImprintActivity;
import com.sysato.radar.activities.PrivacyActivity;
import com.sysato.radar.utils.Stats;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theImprintLinksOpenTheMenuAndTheMail() throws Exception {
		ImprintActivity imprint = Robolectric.buildActivity(ImprintActivity.class).setup().get();
		WebView web = (WebView) imprint.findViewById(R.id.web_view);
		assertEquals("file:///android_asset/impressum.html", shadowOf(web).getLastLoadedUrl());
		InputStream asset = app.getAssets().open("impressum.html");
		String page = new Scanner(asset, "UTF-8").useDelimiter("\\A").next();
		// Only confirms that the bundled page carries a phone link and a mail link, so the handler
		// paths tested below are reachable from it.
		assertTrue(page.contains("href=\"tel:+49") && page.contains("href=\"mailto:"));

		final Menu[] opened = new Menu[1];
		final Window.Callback activity = imprint.getWindow().getCallback();
		// The proxy passes every window callback to the activity unchanged and records the Menu
		// given to onCreatePanelMenu, because a phone link opens a menu instead of starting
		// anything.
		imprint.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Window.Callback.class }, (proxy, method, args) -> {
					Object result = method.invoke(activity, args);
					if (method.getName().equals("onCreatePanelMenu")) {
						opened[0] = (Menu) args[1];
					}
					return result;
				}));
		// True means the WebView does not navigate; the handler opens the menu instead.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+4930123456"));
		assertNotNull(opened[0]);

		// Copy puts the whole link, scheme included, on the clipboard.
		imprint.onOptionsItemSelected(opened[0].findItem(R.id.copy_url));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("tel:+4930123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Add to contacts starts an insert whose phone extra is the number without the "tel:"
		// prefix.
		imprint.onOptionsItemSelected(opened[0].findItem(R.id.add_to_contacts));
		Intent contact = shadowOf(imprint).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, contact.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, contact.getType());
		assertEquals("+4930123456", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		// A mail link is handed on as a VIEW intent carrying the same link as its data.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:info@radar-app.example"));
		Intent mail = shadowOf(imprint).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:info@radar-app.example", mail.getDataString());
	}
	@Test
	public void thePrivacySwitchTurnsTheStatisticsOffAndOn() {
		PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
		CheckBox stats = (CheckBox) privacy.findViewById(R.id.stats_checkbox);
		// Checked because "stats" is unset in a fresh preferences file.
		assertTrue(stats.isChecked());

		stats.performClick();
		// Read with default true, so false proves that a false was stored.
		assertFalse(app.getSharedPreferences("NiederPrefs", Context.MODE_PRIVATE).getBoolean("stats", true));
		ShadowLog.clear();
		// With statistics off, trackEvent writes nothing under the tracker's log tag.
		Stats.trackEvent("click", "tutorial", "from menu", 0, privacy);
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").isEmpty());

		stats.performClick();
		// Read with default false, so true proves that a true was stored.
		assertTrue(app.getSharedPreferences("NiederPrefs", Context.MODE_PRIVATE).getBoolean("stats", false));
		Stats.trackEvent("click", "tutorial", "from menu", 0, privacy);
		// An event is logged as its four fields joined by " / ".
		assertEquals("click / tutorial / from menu / 0", ShadowLog.getLogsForTag("EasyTracker").get(0).msg);
	}

	@Test
	public void aCrashFoundAtStartIsReportedWithGermanTextsForGermanLocales() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale is JVM-wide, so the finally block restores it for the other tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			// A stack trace file in the files folder makes the activity show the crash dialog at
			// startup.
			Files.write(new File(app.getFilesDir(), "crash.stacktrace").toPath(), "java.lang.Error".getBytes("UTF-8"));
			Robolectric.buildActivity(NiederActivity.class).setup();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Absturz erkannt", shadowOf(dialog).getTitle().toString());
			// The message is compared with the string resource, while the title and both buttons
			// are checked as literal German texts.
			assertEquals(app.getString(R.string.hockey_crash_dialog_message), shadowOf(dialog).getMessage().toString());
			assertEquals("Nicht senden", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			assertEquals("Senden", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void theWebsiteButtonAndTheMapBannerOpenTheBrowser() {
		NiederActivity radar = Robolectric.buildActivity(NiederActivity.class).setup().get();
		radar.findViewById(R.id.button_webseite).performClick();
		// Each button starts one activity, read from the queue in click order.
		assertEquals("http://mobile.forecast.example", shadowOf(radar).getNextStartedActivity().getDataString());
		radar.findViewById(R.id.main_banner).performClick();
		Intent banner = shadowOf(radar).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, banner.getAction());
		assertEquals("http://m.forecast.example", banner.getDataString());
	}
}
