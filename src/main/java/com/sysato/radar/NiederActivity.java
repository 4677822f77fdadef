/*
 * Runs the main screen, a two-page CustomViewPager with a map view fragment first and a land list
 * second. It answers callbacks from both fragments by moving between pages or by putting a new map
 * fragment in R.id.RelativeLayout1, and it logs each list open or close through Stats. Fragments
 * are found again by the tag FragmentPagerAdapter gives each page, rebuilt by makeFragmentName, so
 * a lookup only finds a page the adapter has already created. Creation registers update checks,
 * and every resume registers crash reporting.
 */
package com.sysato.radar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;
import com.sysato.radar.config.GlobalConfig;
import com.sysato.radar.fragments.LandListFragment;
import com.sysato.radar.fragments.MainViewFragment;
import com.sysato.radar.utils.FixedSpeedScroller;
import com.sysato.radar.utils.Stats;
import com.sysato.radar.views.CustomViewPager;

import java.lang.reflect.Field;
import java.util.Locale;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

public class NiederActivity extends FragmentActivity implements
		LandListFragment.OnLandSelected,
		MainViewFragment.OnViewPagerSelected {

	private myViewAdapter mAdapter;
	private CustomViewPager mPager;

	/**
	 * Keeps the last selected page so onTabChanged can tell an open from a close; it starts at 0,
	 * the pager's first page.
	 */
	private final ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		private int mCurrentTabPosition;
		@Override
		public void onPageSelected(int position) {
			// The old position must be passed before it is overwritten on the next line, or both
			// arguments would be equal.
			onTabChanged(mPager.getAdapter(), mCurrentTabPosition, position);
			mCurrentTabPosition = position;
		}
	};
    
	 @Override
		protected void onStart()
		{
	        super.onStart();
	        // The analytics session opened here is closed by activityStop in onStop.
	        EasyTracker.getInstance().activityStart(this);
		}

	    @Override
		protected void onStop()
		{
	        super.onStop();
	        EasyTracker.getInstance().activityStop(this);
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The framework only accepts window features requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_nieder);
	    mPager = (CustomViewPager) findViewById(R.id.pager);
		mPager.setVisibility(View.VISIBLE);
		mPager.setOnPageChangeListener(mPageChangeListener);
		mAdapter = new myViewAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		// Swaps the pager's scroller for a FixedSpeedScroller through reflection. getDeclaredField
		// only sees fields declared in the class itself, and ViewPager declares mScroller. Any
		// failure is swallowed, and the pager keeps its default scroller.
		try {
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(
					mPager.getContext());
			mScroller.set(mPager, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
		
		// Sets ViewConfiguration's private sHasPermanentMenuKey flag to false through reflection;
		// any exception, including a missing field, is ignored.
		try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	    
	        if (menuKeyField != null) {
	        menuKeyField.setAccessible(true);
	        menuKeyField.setBoolean(config, false);
	        }   
		} catch (Exception e) {
		    
		}

		checkForUpdates();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		checkForCrashes();
	}
	
	/**
	 * For a German default locale the crash dialog takes its texts from the app's resources; any
	 * other language keeps the library's own texts.
	 */
	private void checkForCrashes() {
		String language = Locale.getDefault()
				.getLanguage();
		if (language.equals("de") || language.equals("DE")) {
		CrashManagerListener dialog = new CrashManagerListener() {
		@Override
		public String getStringForResource(int resourceID) {
		String string;
		
		// Any resource ID outside 0 to 3 gets null.
		switch (resourceID) {
		 case 0:
				string = NiederActivity.this.getResources().getString(R.string.hockey_crash_dialog_title);     // return the title text
		  break;
		 case 1:
			 string = NiederActivity.this.getResources().getString(R.string.hockey_crash_dialog_message);     // return the text for the user  
		  break;
		 case 2:
			 string = NiederActivity.this.getResources().getString(R.string.hockey_crash_dialog_negative_button);      // return the no button text 
		  break;
		 case 3:
			 string = NiederActivity.this.getResources().getString(R.string.hockey_crash_dialog_positive_button);      // return the yes button text 
		  break;
		 default:
			 string =  null;
		} 
		
		return string;
		} };
		
		
		  CrashManager.register(this, GlobalConfig.getAppIdLive(), dialog);
		} else { 
			CrashManager.register(this, GlobalConfig.getAppIdLive());
			}
		}
	
	/**
	 * Update checks use the same live app id as crash reporting.
	 */
	private void checkForUpdates() {
		  UpdateManager.register(this, GlobalConfig.getAppIdLive());
		}
	
	/**
	 * Fixed two-page adapter; FragmentPagerAdapter only calls getItem when no fragment is attached
	 * under that page's tag.
	 */
	public static class myViewAdapter extends FragmentPagerAdapter {

		public myViewAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions other than 0 and 1 return null, and getCount keeps the pager from asking
			// for them.
			Fragment f = null;
			switch (position) {
			case 0:
				f = new MainViewFragment();
				break;
			case 1:
				f = new LandListFragment();
			}
			return f;
		}
		
		   @Override
		  public float getPageWidth(int position) {
		    // The list page takes 80% of the pager width, so while it is selected part of the map
		    // page stays in view.
		    return position ==  1 ? 0.8f : 1.0f;
		  }
	}


	/**
	 * NEXT opens the list at its top, PREVIOUS closes it, OMNI toggles, and NEXT_BOTTOM opens it
	 * at its bottom.
	 */
	public enum Direction {
		NEXT, PREVIOUS, OMNI, NEXT_BOTTOM
	}

	@Override
	public void onViewPagerSelected(Direction dir) {
		if (dir == Direction.NEXT) {
			// Open the land list, scrolled to the top
			String name = makeFragmentName(mPager.getId(), 1);
			// Looks up the list fragment under the tag FragmentPagerAdapter gave page 1, so it is
			// scrolled before the page slides in.
			LandListFragment f = (LandListFragment) getSupportFragmentManager()
					.findFragmentByTag(name);	
			f.scrollToTop();
			// From page 0 this goes to 1; on page 1 the target 2 is past the last page and
			// ViewPager clamps it.
			mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
			Stats.trackEvent("click", "menu open", "clicked button", 0, this); 
			
		} else if (dir == Direction.PREVIOUS) {
			// Close the land list and go back to the map
			if (mPager.getCurrentItem() == 1) {
				// The jump back is not animated, while opening is.
				mPager.setCurrentItem(0, false);
				Stats.trackEvent("click", "menu close", "clicked border", 0, this); 
			}
		} else if(dir == Direction.OMNI) {
			// OMNI picks the direction from the current page: page 0 opens, any other page closes.
			if(mPager.getCurrentItem() == 0) {
				onViewPagerSelected(Direction.NEXT);
			} else {
				onViewPagerSelected(Direction.PREVIOUS);
			}
		} else if(dir == Direction.NEXT_BOTTOM) {
			// NEXT_BOTTOM moves the pager first and scrolls the list after, the reverse of NEXT.
			mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
			String name = makeFragmentName(mPager.getId(), 1);
			LandListFragment f = (LandListFragment) getSupportFragmentManager()
					.findFragmentByTag(name);	
			f.scrollToBottom();
		}
	}

	@Override
	public void onLandSelected(int position) {

		// The chosen land's map is added over whatever R.id.RelativeLayout1 already holds. Unlike
		// returnToMainMap, nothing is replaced, and the transaction is not put on the back stack.
		MainViewFragment details = new MainViewFragment();

		Bundle args = new Bundle();
		args.putInt("position", position);
		details.setArguments(args);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.RelativeLayout1, details);
		ft.commit();
		// From the list on page 1 this returns to the map on page 0.
		mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
	}

	public void returnToMainMap() {

		MainViewFragment details = new MainViewFragment();

		Bundle args = new Bundle();
		// Position 1 is the state that onKeyDown treats as the map's home view.
		args.putInt("position", 1);
		details.setArguments(args);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.RelativeLayout1, details);
		ft.commit();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key opens the land list instead of a menu
		mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
		return true;
	}
	
	  /**
	   * Back on the list page moves to the map. Back on the map page resets the shown map fragment
	   * to position 1, or, if it is already there, goes to the default handling; every other key
	   * goes straight to the default.
	   */
	  @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        boolean result = true;

	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	String name = makeFragmentName(mPager.getId(), 0);
				// A land chosen from the list lies on top of the pager's map (onLandSelected).
				MainViewFragment f = (MainViewFragment) getSupportFragmentManager()
						.findFragmentById(R.id.RelativeLayout1);
				// With no fragment in the container, the pager's own page-0 map fragment is used.
				if (f == null) {
					f = (MainViewFragment) getSupportFragmentManager().findFragmentByTag(name);
				}
				
				
				if(mPager.getCurrentItem() == 0) {
					
					
					
	        		// Example: after onLandSelected(5) the first back calls setPosition(1), and
	        		// the second back sees 1 and passes the key on.
	        		if (f.getPosition() == 1) {
	        			result = super.onKeyDown(keyCode, event);
	        		}  else {
	        			f.setPosition(1);
	        		}
	        		 
		        } else {
		        	mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
		        }
	        } else {
	            result = super.onKeyDown(keyCode, event); 
	        }

	        return result;
	    }
	 
	private static String makeFragmentName(int viewId, int position) {
		// Same format as FragmentPagerAdapter's tags, for example viewId 7 and position 1 give
		// "android:switcher:7:1", because item ids default to positions.
		return "android:switcher:" + viewId + ":" + position;
	}
	// Tracks swipes that open or close the land list
	
	protected void onTabChanged(PagerAdapter adapter, int previousPosition,
			int position) {
		 
		// A move from page 1 to 0 is logged as a close; any other change, the first selection
		// included, is logged as an open.
		if(previousPosition>position) {
			Stats.trackEvent("click", "menu close", "swipe", 0, this); 
		} else {
			Stats.trackEvent("click", "menu open", "swipe", 0, this); 
		}
	}

}
