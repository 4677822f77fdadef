/*
 * Shows the imprint page from the app's assets in a WebView and handles its links itself. A phone
 * link opens an options menu that can copy it or start a new contact, a mailto link goes to an
 * activity, and any other link is swallowed. phoneUrl carries the tapped phone link from the tap
 * to the menu choice.
 */
package com.sysato.radar.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sysato.radar.R;

import java.net.URISyntaxException;

public class ImprintActivity extends Activity {
	public static final String PREFS_NAME = "NiederPrefs";
	private WebView webView;
	/** The phone link that opened the options menu; empty until one is tapped. */
	private String phoneUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imprint_layout);
		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyWebViewClient());
		// The asset file name comes from a string resource, so each locale can load its own page.
		webView.loadUrl("file:///android_asset/" + getString(R.string.impressum));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.imprint_menu, menu);
		return true;
	}

	public class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A link counts as a phone link if it contains "+49" or "81" anywhere. This test runs
			// first, so a mailto link containing either string also opens the phone menu.
			if (url.contains("+49") || url.contains("81")) {
				phoneUrl = url;
				openOptionsMenu();
			} else if (url.contains("mailto")) {
				Intent emailIntent = new Intent();
				
					try {
						// If parsing fails, the blank Intent created above is passed to
						// startActivity instead.
						emailIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					view.getContext().startActivity(emailIntent);
			}
			// Returning true for every URL keeps the WebView from loading any link itself.
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.copy_url:
			// Copies the tapped phone link.
			copyURL(phoneUrl);
			break;

		case R.id.add_to_contacts:
			// The contact gets the link's number, without the "tel:" scheme.
			addToContacts(Uri.parse(phoneUrl).getSchemeSpecificPart());
			break;
		default:
			result = super.onOptionsItemSelected(item);

		}
		return result;
	}

	/**
	 * Opens the contacts app's insert screen with a name and the given number filled in.
	 */
	private void addToContacts(String phone) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
	    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

	    // Pre-fill the name and phone number of the new contact
	    intent.putExtra(ContactsContract.Intents.Insert.NAME, "radar-app.example");
	    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);

	    // The request code is returned in onActivityResult() when the user is done
	    int REQUEST_ADD_CONTACT = 2;
		startActivityForResult(intent, REQUEST_ADD_CONTACT);
	}

	@SuppressLint("NewApi")
	private void copyURL(String url) {
		// Below Honeycomb the older text ClipboardManager is used. From Honeycomb on the ClipData
		// API is used, which @SuppressLint("NewApi") permits because this branch guards it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(url);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("radar-app.example", url);
			clipboard.setPrimaryClip(clip);
		}
	}
}
