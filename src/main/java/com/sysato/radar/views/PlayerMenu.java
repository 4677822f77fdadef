/*
 * Builds a collapsible playback panel from an inflated layout: previous, play/pause, next and
 * banner buttons, an hour seek bar, a speed seek bar, an hour label, a forecast area and a
 * progress bar. Button clicks go straight to the registered button listener as ButtonClicked
 * values. Hour bar moves are stored in frame and handed to the seek listener by a 40 ms poll. The
 * speed bar only updates interval, which callers read through getInterval. The toggle button
 * slides the panel between two positions with a property animation on Honeycomb and later, or a
 * view animation plus margin changes before that.
 */
package com.sysato.radar.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.sysato.radar.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PlayerMenu extends LinearLayout {

	/**
	 * Frame delay in milliseconds; stays 500 until the speed bar is moved by the user.
	 */
	private int interval = 500;
	/**
	 * Set only by layoutAnimDown from a nonzero playerHeight (half of it); it starts at 0.
	 */
	private int height;
	/**
	 * Flipped by the toggle button after each slide and chooses which slide runs next.
	 */
	private boolean toggle = false;
	private boolean pause = false;
	/**
	 * Last hour bar position, 0 to 24.
	 */
	private int frame = 0;
	
	private RelativeLayout.LayoutParams params;
	private ImageButton close;
	private ImageButton back;
	private ImageButton play;
	private ImageButton next;
	private ImageView banner;
	private SeekBar seekHour;
	private SeekBar seekSpeed;
	private RelativeLayout forecast;
	private ProgressBar loading;
	private TextView hour;
	private OnSeekBarChangedListener mChange;
	private OnPlayerButtonSelectedListener mCallback;
	/**
	 * Set by the hour bar listener and cleared by the poll, so several moves within one 40 ms tick
	 * produce a single callback carrying the latest frame.
	 */
	protected boolean mChanged = false;
	
	public interface OnPlayerButtonSelectedListener {
	    public void onPlayerButtonSelected(ButtonClicked button);
	}
	
	public interface OnSeekBarChangedListener {
		public void onSeekBarChangedListener(int frame);
	}
	
	public void setOnSeekBarChangedListener(OnSeekBarChangedListener listener) {
		mChange = listener;
	}
	
	/**
	 * The buttons do nothing until this is called; init, run from both constructors, has already
	 * found them.
	 */
	public void setOnPlayerButtonSelected(OnPlayerButtonSelectedListener listener) {
		mCallback = listener;
		
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onPlayerButtonSelected(ButtonClicked.PREVIOUS);
			}
		});
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onPlayerButtonSelected(ButtonClicked.NEXT);
			}
		});	
		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icons follow the state being entered. Leaving pause shows the pause icon and
				// gray previous/next buttons; entering pause shows the play icon and active
				// previous/next buttons.
				if(pause) {
					play.setImageResource(R.drawable.btn_pause_selector);
					next.setImageResource(R.drawable.btn_vor_gray_selector);
					back.setImageResource(R.drawable.btn_nach_gray_selector);
				} else {
					play.setImageResource(R.drawable.btn_play_selector);
					next.setImageResource(R.drawable.btn_vor_selector);
					back.setImageResource(R.drawable.btn_nach_selector);
				}
				// The flip happens before the callback, so a listener calling isPause sees the new
				// state.
				pause = pause ? false : true;
				mCallback.onPlayerButtonSelected(ButtonClicked.PAUSE);
			}
		});	
		banner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onPlayerButtonSelected(ButtonClicked.BANNER);
			}
		});
	}
	
	public boolean isPause() {
		return pause;
	}
	
	public PlayerMenu(Context context) {
		super(context);
		init(context);
	}
	
	public PlayerMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public enum ButtonClicked {
		PREVIOUS, NEXT, PAUSE, BANNER;
	}
	
	public void init(final Context con) { 
		// The animation methods read the layout params again before using them.
		params = (RelativeLayout.LayoutParams) getLayoutParams();
		LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's children directly to this
		// LinearLayout.
		View view = inflater.inflate(R.layout.player_layout, this);

		toggle = true;
		close = (ImageButton) view.findViewById(R.id.toggle);
		back = (ImageButton) view.findViewById(R.id.back);
		play = (ImageButton) view.findViewById(R.id.start_pause);
		next = (ImageButton) view.findViewById(R.id.next);
		banner = (ImageView) view.findViewById(R.id.banner);
		loading = (ProgressBar) view.findViewById(R.id.load_bar);

		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(toggle) {
					layoutAnimUp(PlayerMenu.this, 500);
    	 		} else {
    	 			// Passing 0 keeps the height stored by an earlier layoutAnimDown call.
    	 			layoutAnimDown(PlayerMenu.this, 500, 0);
    			}
    			toggle = toggle ? false : true;
			}
		});
		
		seekHour = (SeekBar) view.findViewById(R.id.hour_seekbar);
		// Gives 25 positions, 0 to 24.
		seekHour.setMax(24);
		seekHour.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The listener also fires for setProgress calls from code, so setSeekHour reaches
				// the seek listener through the poll as well.
				frame = progress;
				mChanged = true;
			}
		});
		
		// Polls for seek bar changes and forwards the latest frame to the listener. Posted through
		// the view, the poll only runs while the view is attached to a window: once detached, it
		// waits in the view's own queue until the view is attached again.
	    postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	
		        if(mChanged) {
		        	mChanged = false;
					// mChange is called without a null check, so setOnSeekBarChangedListener must
					// be called before the hour bar first changes.
					mChange.onSeekBarChangedListener(frame);
				}
				// Reschedules itself, so the poll repeats every 40 ms for the life of the view.
				postDelayed(this, 40);
	        }
	    }, 40);

		seekSpeed = (SeekBar) view.findViewById(R.id.speed_seekbar);
		seekSpeed.setMax(8);
		// Set before the listener below is attached, so it does not change interval.
		seekSpeed.setProgress(4);
		seekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 gives 800 ms, 3 gives 500, 4 gives 400 and 7 gives 100. Progress 8
				// gives 0, which the clamp raises to 100.
				interval = 500 - (progress - 3) * 100;
				if(interval < 100){
					interval = 100;
				}
			}
		});
	
		hour = (TextView) view.findViewById(R.id.hour);
		forecast = (RelativeLayout) view.findViewById(R.id.forecast);
	}
	
	public int getInterval() {
		return interval;
	}
	
	/**
	 * Example: playerHeight 800 stores height 400, and the property animation moves translationY
	 * from 0 to 390 px.
	 */
	public void layoutAnimDown(final ViewGroup panel, final int duration, int playerHeight) {
		close.setImageResource(R.drawable.btn_up_selector);	
		
		if(playerHeight != 0) {
			height = playerHeight / 2;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ObjectAnimator anim = ObjectAnimator.ofFloat(this, "translationY", 0, (height - 10));
	    	anim.setDuration(duration);
	    	anim.start();
		} else {
			params = (RelativeLayout.LayoutParams) getLayoutParams();
			// On older platforms a view animation only moves the drawing. It slides by half the
			// panel's own height, and the end listener moves the real position with margins.
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(duration);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {				
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Removes the finished animation so only the new margins place the view.
					clearAnimation();
					// Trace with topMargin 0 and height 400: margins become top 200, bottom -200,
					// then the next line raises topMargin to 400.
					PlayerMenu.this.params.setMargins(0, (int) (params.topMargin + (height * 0.5)), 0, (int) (params.topMargin - (height * 0.5)));
	       			PlayerMenu.this.params.topMargin += height * 0.5;
					PlayerMenu.this.setLayoutParams(params);
				}
			});
			this.startAnimation(anim);	
		}
	}
	
	public void layoutAnimUp(final ViewGroup panel, final int duration) {
		close.setImageResource(R.drawable.btn_down_selector);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The start offset comes from the panel's current height, not from the stored height
			// field.
			ObjectAnimator anim = ObjectAnimator.ofFloat(this, "translationY", ((panel.getHeight() / 2) - 10), 0);
			anim.setDuration(duration);
			anim.start();
		} else {
			params = (RelativeLayout.LayoutParams) getLayoutParams();
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.5f);
			anim.setDuration(duration);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {				
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					clearAnimation();
					// Continuing the trace from topMargin 400 and height 400: topMargin drops to
					// 200, setMargins then sets top and bottom to 0, and bottomMargin is forced to
					// 0. The panel is back at its start margins.
					PlayerMenu.this.params.topMargin -= height * 0.5;
					PlayerMenu.this.params.setMargins(0, (int) (params.topMargin - (height * 0.5)), 0, (int) (params.topMargin - (height * 0.5)));
	       			PlayerMenu.this.params.bottomMargin = 0;
					PlayerMenu.this.setLayoutParams(params);
				}
			});
			this.startAnimation(anim);	
		}
	}

	public void setHour(String toChange) {
		// Reads the last four characters as HHmm, so "…1345" becomes "13:45". Input shorter than
		// four characters throws StringIndexOutOfBoundsException.
		toChange = toChange.substring((toChange.length() - 4), (toChange.length() - 2)) + ":" + toChange.substring((toChange.length() - 2));
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        SimpleDateFormat format2 = new SimpleDateFormat("HH:mm", Locale.GERMAN);
        format2.setTimeZone(TimeZone.getTimeZone("CET"));
        String time = "";
		try {
			// Parsing only a time places it on 1 January 1970, so the CET output is always UTC
			// plus one hour, e.g. 23:30 becomes 00:30.
			Date d = format.parse(toChange);
			time = format2.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// After a ParseException, time is still empty and the label is cleared.
		hour.setText(time);
	}
	
	public void setSeekHour(int position) {
		seekHour.setProgress(position);		
	}
	
	public int getFrame() {
		return frame;
	}

	public void setForecastVisibility(boolean visible) {
		if(visible) {
			forecast.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE hides the view but keeps its space in the layout.
			forecast.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setProgressVisibility(boolean visible) {
		if(visible) {
			loading.setVisibility(View.VISIBLE);
		} else {
			loading.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setHourVisibility(boolean visible) {
		if(visible) {
			hour.setVisibility(View.VISIBLE);
		} else {
			hour.setVisibility(View.INVISIBLE);
		}
	}
	
	public void blockSeekBar(boolean set) {		
		// true disables the hour bar; false enables it again.
		seekHour.setEnabled(!set);
	}
	
	public ProgressBar getProgressBar() {
		return loading;
	}
	
	public void setProgressBarParams(RelativeLayout.LayoutParams bar) {
		loading.setLayoutParams(bar);
	}
}
