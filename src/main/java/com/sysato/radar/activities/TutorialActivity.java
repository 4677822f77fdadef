/*
 * Shows a five-page tutorial in a ViewPager with a LinePageIndicator. Each page is a
 * TutorialFragment told which page it is through a "type" argument, and a fragment's next button
 * moves the pager on through onButtonNextSelected.
 */
package com.sysato.radar.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.viewpagerindicator.LinePageIndicator;
import com.sysato.radar.R;
import com.sysato.radar.fragments.TutorialFragment;

public class TutorialActivity extends FragmentActivity implements TutorialFragment.OnButtonNextSelected {
	private ViewPager mPager;
	private LinePageIndicator titleIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_nieder);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setVisibility(View.VISIBLE);
		mPager.setAdapter(new myViewAdapter(getSupportFragmentManager()));
		titleIndicator = (LinePageIndicator)findViewById(R.id.titles);
		titleIndicator.setVisibility(View.VISIBLE);
		// The indicator reads the pager's adapter, so it is bound only after setAdapter.
		titleIndicator.setViewPager(mPager);
	}

	@Override
	public void onButtonNextSelected() {
		// On the last page, index 4, the target 5 is past the end and ViewPager clamps it, so
		// nothing moves.
		mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
	}

	public static class myViewAdapter extends FragmentPagerAdapter {

		public myViewAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 5;
		}

		@Override
		public Fragment getItem(int position) {
			// Each position p gets type p + 1, so position 2 gets type 3; positions outside 0 to 4
			// return null.
			Fragment f = new TutorialFragment();
			Bundle b = new Bundle();
			switch (position) {
			case 0:
				b.putInt("type", 1);
				f.setArguments(b);
				break;
			case 1:
				b.putInt("type", 2);
				f.setArguments(b);
				break;
			case 2:
				b.putInt("type", 3);
				f.setArguments(b);
				break;
			case 3:
				b.putInt("type", 4);
				f.setArguments(b);
				break;
			case 4:
				b.putInt("type", 5);
				f.setArguments(b);
				break;
			default:
				f = null;
			}
			return f;
		}

	}
}
