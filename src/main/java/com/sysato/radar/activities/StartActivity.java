/*
 * Launch screen that routes on the "first" flag in NiederPrefs. When the flag is true it waits 1.5
 * seconds and opens the main activity with a fade; otherwise it logs a tutorial event and opens
 * the tutorial at once. Both paths finish this activity, so it leaves the back stack, and it never
 * writes the flag itself.
 */
package com.sysato.radar.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;
import com.sysato.radar.NiederActivity;
import com.sysato.radar.R;
import com.sysato.radar.utils.Stats;

public class StartActivity extends Activity {

	 Handler splash;
	public static final String PREFS_NAME = "NiederPrefs";
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.activity_nieder);
		 
		 SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		 // A missing flag reads as false, so a fresh install goes to the tutorial.
		 if (settings.getBoolean("first", false) ) {
			 splash = new Handler();
			 // The delay runs on the main thread's handler, and nothing removes the runnable if
			 // the screen is left sooner.
			 splash.postDelayed(new Runnable(){
		            public void run() {
		                startActivity(new Intent(getApplicationContext(), NiederActivity.class));
		                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		                finish();    
		            }
		        }, 1500);
		 } else {
			 // The tracker is started before the event is logged, since this path finishes right
			 // away.
			 EasyTracker.getInstance().activityStart(this);
			 Stats.trackEvent("click", "tutorial", "first time", 0, this); 
			 startActivity(new Intent(getApplicationContext(), TutorialActivity.class));
			 finish();
		 }
	}
	 
	  @Override
	 protected void onStart()
	 {
	     super.onStart();
	     EasyTracker.getInstance().activityStart(this);
	 }

	 @Override
	 protected void onStop()
	 {
	     super.onStop();
	     EasyTracker.getInstance().activityStop(this);
	 }

}
