/*
 * Shows the privacy layout without a title bar and ties its checkbox to the boolean "stats" in a
 * private preferences file. The box starts checked while the key is unset, and every toggle writes
 * the new state back at once.
 */
package com.sysato.radar.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.sysato.radar.R;

/**
 * The privacy page: a short text and the switch for usage statistics, stored as "stats".
 */
public class PrivacyActivity extends Activity {
	/**
	 * The tests read the flag from a preferences file of this same name; a reader using another
	 * name would only ever see its own default.
	 */
	public static final String PREFS_NAME = "NiederPrefs";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privacy_layout);
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		CheckBox stats = (CheckBox) findViewById(R.id.stats_checkbox);
		// The default true means statistics count as switched on until the user first unticks the
		// box.
		stats.setChecked(settings.getBoolean("stats", true));
		stats.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously, so the stored value has already changed by the time
				// the listener returns.
				settings.edit().putBoolean("stats", isChecked).commit();
			}
		});
	}
}
