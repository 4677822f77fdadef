/*
 * Shows a map of one region, where key 1 is the whole-country map and keys 2–17 are the states,
 * and animates a radar image over it frame by frame, using image paths read from a database. When
 * the view is created, and each time the region changes, changeScreen swaps the title and map
 * images. It then either starts DownloadService, if the stored frames for that region are at least
 * five minutes old and the device is online, or loads the stored frames through
 * getImagesForAnimation. onReceiveResult picks up a finished download, stores its time in shared
 * preferences and restarts playback. Playback is a Handler loop: handlePics advances frame and
 * calls changeFrame, which wraps the index and decodes the bitmap, and the shared stop flag ends
 * the loop. Map touches pick a region by sampling a color bitmap, and swipe, menu and banner
 * actions go to the host activity through OnViewPagerSelected.
 */
package com.sysato.radar.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.sysato.radar.NiederActivity.Direction;
import com.sysato.radar.R;
import com.sysato.radar.activities.DownloadService;
import com.sysato.radar.database.DatabaseManager;
import com.sysato.radar.database.WeatherDBAdapter;
import com.sysato.radar.model.WeatherData;
import com.sysato.radar.utils.InternetHelper;
import com.sysato.radar.utils.LocationBorders;
import com.sysato.radar.utils.LocationChecker;
import com.sysato.radar.utils.MyResultReceiver;
import com.sysato.radar.utils.MyResultReceiver.Receiver;
import com.sysato.radar.utils.Stats;
import com.sysato.radar.views.AutoResizeTextView;
import com.sysato.radar.views.PlayerMenu;
import com.sysato.radar.views.PlayerMenu.ButtonClicked;
import com.sysato.radar.views.PlayerMenu.OnPlayerButtonSelectedListener;
import com.sysato.radar.views.PlayerMenu.OnSeekBarChangedListener;

import java.util.ArrayList;
import java.util.Calendar;

/*
 * Showing map with animated radar images
 * Notify activity for changing view if swipe gesture happens or Actionbar is clicked
 */
public class MainViewFragment extends Fragment implements Receiver {
	
	// this will be used only in here
	private TextView errorText1;
	private TextView errorText2;
	private Button errorButton;
	/**
	 * Overlay that is shown when the device is offline and hidden again after three seconds or on
	 * a tap. It is looked up on every onCreateView, but its two texts and its button are looked up
	 * only in the offline branch.
	 */
	private RelativeLayout error;
	
    private ImageView animImage;
    private AutoResizeTextView title;
    private ImageButton websiteButton;
    private ImageView menuBanner;
    private View layout;
    private ImageView citiesImage;
    private RelativeLayout mapAnim;
    private Button listMenu;
    private ImageView backgroundImage;
    /**
     * Maps a pixel color of colorMap to a region key from 2 to 17, filled by setColors.
     * SparseIntArray.get returns 0 for an unknown color, and the touch handler treats 0 as no
     * region.
     */
    private SparseIntArray colorToPosition;
    /**
     * Color table bitmap that is sampled at the touch point after scaling by its width over the
     * touched view's width.
     */
    private Bitmap colorMap;
    private PlayerMenu playerMenu;
    /**
     * Frames of the current region in the order getData returns them. changeScreen sets it to
     * null, and every frame method checks for null before it indexes.
     */
    private ArrayList<WeatherData> weatherData;
    private LocationManager mLocationManager;
    /**
     * Decode options built in onCreate and reused for every frame bitmap, so onCreate must run
     * before any frame is shown.
     */
    private BitmapFactory.Options opts;
    private Display display;
    /**
     * Current region key. It selects the map in changeScreen, the borders in
     * checkIfNeedleIsVisible and the preference key "land_" + position used by isDataTooOld.
     */
    private int position = 1;
    /**
     * Index into weatherData. Next and previous can move it to -1 or to size, and changeFrame
     * wraps those values back into range.
     */
    private int frame = 0;
    /**
     * Delay in milliseconds between animation ticks. It starts at 500 and is refreshed from
     * playerMenu.getInterval() each time a frame is shown.
     */
    private int interval = 500;
    /**
     * Horizontal pixel offset added to the pin's left margin. It is 15 on screens under 480 px, or
     * is recomputed in checkIfNeedleIsVisible when the map image is wider than the map it draws.
     */
    private int smallScreenMargin = 0;
    
    private Location currentBestLocation = null;
    /**
     * While true, handlePics neither advances nor reposts itself, so the animation loop ends. It
     * is set during downloads, on pause and in onPause, and cleared when playback resumes or a
     * download finishes.
     */
    private boolean stop = false;
    /**
     * Last frame taken over from the seek bar by animFrame. changeScreen resets it together with
     * frame.
     */
    private int frameTemp = 0;
    /**
     * Ratio of colorMap width to the touched view's width, recomputed on every touch.
     */
    protected float scale = 1.0f;

    private SharedPreferences settings;
    /**
     * Preference file that holds the last download time of each region.
     */
    public static final String PREFS_NAME = "NiederPrefs";

    private WeatherDBAdapter mWeather;
    private DatabaseManager mDb;
    private Runnable handlePics;
    private Handler animHandler;
    /**
     * Receiver sent to DownloadService in the intent under "receiverTag", so the finished download
     * calls onReceiveResult. changeScreen creates a new one on every switch.
     */
    public MyResultReceiver mReceiver;
    
    /**
     * Host activity callback that receives a Direction for swipe, touch, menu and banner actions.
     */
    public interface OnViewPagerSelected {
        public void onViewPagerSelected(Direction dir);
    }

    private OnViewPagerSelected mCallback;

    /**
     * setting Activity as an Observable for notifying if swipe gesture happens
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast at attach time if the host does not implement the callback, because every
            // click and touch handler calls mCallback without a check.
            mCallback = (OnViewPagerSelected) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnViewPagerListener");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        // Stored before checkIfNeedleIsVisible is called, because that method finds the pin and
        // the map image through layout.
        layout = view;
        // Must be set before getLastBestLocation, which queries it directly.
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        currentBestLocation = getLastBestLocation();
        checkIfNeedleIsVisible(currentBestLocation);
        display = getActivity().getWindowManager().getDefaultDisplay();
        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        weatherData = new ArrayList<WeatherData>();
        error = (RelativeLayout) view.findViewById(R.id.error);

        // contains all database based methods
        mDb = new DatabaseManager(getActivity());

        //setting slider
        playerMenu = (PlayerMenu) view.findViewById(R.id.playerMenu1);
        // The player bar is placed once, after the first layout pass, because only then is its
        // height known. Before HONEYCOMB it gets an absolute top margin: a display height of 800
        // and a bar height of 80 give 800 - 100 = 700. From HONEYCOMB on it is aligned to the
        // parent's bottom instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    	ViewTreeObserver vto = view.getViewTreeObserver(); 
	    	vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() 
	    	{ 
	    	    @SuppressWarnings("deprecation")
				@Override 
	    	    public void onGlobalLayout() 
	    	    { 
	    	    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerMenu.getLayoutParams();
					params.topMargin = (int) (display.getHeight() - playerMenu.getHeight()*1.25);
					playerMenu.setLayoutParams(params);
					playerMenu.layoutAnimDown(playerMenu, 0, playerMenu.getHeight());
	    	        // Removing the listener keeps this placement from running again on every later
	    	        // layout pass.
	    	        view.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
	    	    } 
	    	});
        }
        else  {
	    	ViewTreeObserver vto = view.getViewTreeObserver(); 
	    	vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() 
	    	{ 
	    	    @SuppressWarnings("deprecation")
				@Override 
	    	    public void onGlobalLayout() 
	    	    { 
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerMenu.getLayoutParams();
					params.topMargin = 0;
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					playerMenu.setLayoutParams(params);
					playerMenu.layoutAnimDown(playerMenu, 0, playerMenu.getHeight());
	    	        // Same one-shot removal as the older-platform branch.
	    	        view.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
	    	    } 
	    	});
        }
       
        playerMenu.setOnSeekBarChangedListener(new OnSeekBarChangedListener() {

            @Override
            public void onSeekBarChangedListener(int progress) {
                // The seek bar sets frame directly. changeFrameWithoutJump does not wrap, so a
                // progress value outside the frame list shows nothing.
                frame = progress;
                changeFrameWithoutJump();
                
            }});
        playerMenu.setOnPlayerButtonSelected(new OnPlayerButtonSelectedListener() {

			@Override
			public void onPlayerButtonSelected(ButtonClicked button) {
				
				switch (button) {
				
	            case NEXT:
	                // Stepping works only while paused, so it cannot race the running loop.
	                // changeFrame turns size into 0 and -1 into the last index.
	                if(playerMenu.isPause()) {
	                	frame = frame + 1;
	                
	                    changeFrame();
	                }
	                break;
	            case PREVIOUS:
	                if(playerMenu.isPause()) {
	                	frame = frame - 1;
	                	
	                    changeFrame();
	                }
	                break;
	            case PAUSE:
	                // isPause reflects the state after the click. If playback was just resumed,
	                // the queued ticks are cleared before one new tick is posted, so exactly one
	                // loop runs. If it was just paused, clearing the queue and setting stop ends
	                // the loop.
	                if (!playerMenu.isPause()) {
	                	
	                	// reset timer to stop any possible animations
	                	animHandler.removeCallbacksAndMessages(null);
	                	// start animation again
	                	animHandler.postDelayed(handlePics, interval);
	                	stop = false;
	                } else {
	                	animHandler.removeCallbacksAndMessages(null);
	                	stop = true;
	                }
	                break;
	            case BANNER:
	                // The banner in the player bar only asks the host to move to the bottom page.
	                mCallback.onViewPagerSelected(Direction.NEXT_BOTTOM);
	                break;
				default:
					break;
	            }
			}});

        title = (AutoResizeTextView) view.findViewById(R.id.main_text);
        backgroundImage = (ImageView) view.findViewById(R.id.background_image);
        citiesImage = (ImageView) view.findViewById(R.id.cities_image);
        animImage = (ImageView) view.findViewById(R.id.radar_image);
        mapAnim = (RelativeLayout) view.findViewById(R.id.anim_map);
        // Large screens, with either side over 1000 px, push the map down 50 px and set the map
        // image height to 1.08 times the display width, so a width of 1080 gives 1166. The same
        // params object is shared by all three stacked images so they stay aligned.
        if (display.getHeight() > 1000 || display.getWidth() > 1000) {
            RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams) mapAnim
                    .getLayoutParams();
            mapParams.setMargins(0, 50, 0, 0);
            mapAnim.setLayoutParams(mapParams);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) citiesImage
                    .getLayoutParams();
            params.height = (int) (display.getWidth() * 1.08f);
            params.setMargins(0, 0, 0, 0);
            citiesImage.setLayoutParams(params);
            animImage.setLayoutParams(params);
            backgroundImage.setLayoutParams(params);

            // On large screens whose horizontal dpi is under 250, the progress bar gets fixed
            // margins.
            if (getResources().getDisplayMetrics().xdpi < 250) {
                RelativeLayout.LayoutParams loadingBar = (RelativeLayout.LayoutParams) playerMenu
                        .getProgressBar().getLayoutParams();
                loadingBar.setMargins(0, 30, 50, 0);
                playerMenu.setProgressBarParams(loadingBar);
            }
        }
        // On screens with a side under 480 px, the images are centered inside their views and the
        // pin gets a 15 px horizontal offset.
        if (display.getHeight() < 480 || display.getWidth() < 480) {
            backgroundImage.setScaleType(ScaleType.CENTER_INSIDE);
            citiesImage.setScaleType(ScaleType.CENTER_INSIDE);
            animImage.setScaleType(ScaleType.CENTER_INSIDE);
            smallScreenMargin = 15;
        }
        menuBanner = (ImageView) view.findViewById(R.id.main_banner);
        menuBanner.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.forecast.example"));
                startActivity(browserIntent);
                
            }});
        // Must run before the touch listener below can fire, because that listener reads colorMap
        // and colorToPosition.
        setColors();
        // An optional "position" argument picks the starting region, and changeScreen loads or
        // downloads its frames. Without it, position stays 1.
        if(getArguments() != null) {
            position = getArguments().getInt("position");
            changeScreen(position);
        }
        citiesImage.setOnTouchListener(new View.OnTouchListener() {
            
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the map first reports PREVIOUS to the host, whether or not a
                // region is picked.
                mCallback.onViewPagerSelected(Direction.PREVIOUS);
                // Example: a colorMap 500 px wide in a 1000 px view gives 0.5, so a touch at (400,
                // 300) samples pixel (200, 150).
                scale = (float)colorMap.getWidth()/v.getWidth(); 
                // On a state map, any touch goes back to the country map. Only on the country map
                // does a touch pick a state, and only if the scaled point lies inside colorMap.
                if (position != 1) {
                    position = 1;
                    changeScreen(position);
                } else if (event.getX() * scale < colorMap.getWidth()
                        && event.getY() * scale < colorMap.getHeight()
                        && position == 1) {
                    int c = colorMap.getPixel((int)(event.getX()*scale),
                            (int)(event.getY()*scale));
                    // Colors that are not in the table return 0, so touches on areas outside the
                    // states leave the screen unchanged.
                    if (colorToPosition.get(c) != 0) {
                        position = colorToPosition.get(c);
                        changeScreen(position);
                        
                    }
                }

                // The event is not consumed, so the view's own touch handling still runs.
                return false;
            }
        });
        listMenu = (Button) view.findViewById(R.id.main_menu);
        listMenu.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mCallback.onViewPagerSelected(Direction.OMNI);
                
            }
        });
        websiteButton = (ImageButton) view.findViewById(R.id.button_webseite);
        websiteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	Stats.trackEvent("click", "website button clicked", "mobile.forecast.example", 0L, getActivity());
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://mobile.forecast.example"));
                startActivity(browserIntent);
            }
        });

        // Created on the thread running onCreateView, the UI thread, so handlePics runs there and
        // may touch views.
        animHandler = new Handler();
               
     // this will restart animation
     // frame will get a higher +1 for every call of handler
        handlePics = new Runnable() {
            // One animation tick. It does nothing once stop is set, and not reposting is what ends
            // the loop.
            public void run() {
           	 // if frame is over the limit, it resets automatically (see changeFrame())
            	 if (!stop) {
            		 frame = frame + 1;
	            	 changeFrame();
	            	 
	             	// remove all before closed activity otherwise it tries to open every animation
	            	 animHandler.removeCallbacksAndMessages(null); 
	            	 
	            	 // post again to make sure handler is not empty -> this cycle will continue
	            	 animHandler.postDelayed(this, interval); 
	         		}
            	 }
      	};
     
        // Offline: the error overlay is shown and hidden after 3000 ms, or earlier on a tap on
        // either text or the button. The frames already stored for region 1 are then loaded,
        // however old they are.
        if(!InternetHelper.isOnline(getActivity())) {
        	error.setVisibility(View.VISIBLE);
        	errorText1 = (TextView) view.findViewById(R.id.err_text1);
        	errorText2 = (TextView) view.findViewById(R.id.err_text2);
        	errorButton = (Button) view.findViewById(R.id.err_button);
        	final Handler h = new Handler();
        	h.postDelayed(new Runnable()
			{
			    @Override
			    public void run()
			    {               
			    	error.setVisibility(View.GONE);
			    }
			}, 3000); 
        	OnClickListener listener = new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				error.setVisibility(View.GONE);
    				
    			}
    		};
        	errorText1.setOnClickListener(listener);
        	errorText2.setOnClickListener(listener);
        	errorButton.setOnClickListener(listener);
        	
        	// show anyway
        	getImagesForAnimation(1);
		}
        else if(InternetHelper.isOnline(getActivity())) {
        	// if data is too old, show progress and download data if we have internet
        	if(isDataTooOld(1)) {
		        // Online with stale data for region 1: a download is started with a receiver. The
		        // progress bar is shown, the seek bar is blocked, the hour and forecast labels are
		        // hidden, and stop halts the loop until onReceiveResult clears it.
		        mReceiver = new MyResultReceiver(new Handler());
		        mReceiver.setReceiver(this);
		        Intent intent = new Intent(getActivity(), DownloadService.class);
		        intent.putExtra("land_id", 1);
		        intent.putExtra("receiverTag", mReceiver);
		        getActivity().startService(intent);
		        playerMenu.setProgressVisibility(true);
		        stop = true;
		        playerMenu.blockSeekBar(true);
		        playerMenu.setHourVisibility(false);
		        playerMenu.setForecastVisibility(false);
		    } else if (InternetHelper.isOnline(getActivity()) && !isDataTooOld(1)) {
        
		        // data is recent enough, show it
		        getImagesForAnimation(1);
		    }
		}
             
        return view;
    }
    
    /**
     * Shows the frame the seek bar picked, without wrapping. It does nothing if weatherData is
     * null or empty or frame is out of range. A failed decode is printed and ignored, so the
     * previous image stays.
     */
    protected void changeFrameWithoutJump() {
        if (weatherData != null) {
            if (weatherData.size() > 0 && frame < weatherData.size()) {
                try {
                    animImage.setImageDrawable(new BitmapDrawable(
                            getResources(), BitmapFactory.decodeFile(weatherData.get(frame).getPath(), opts)));
                    // Hour label, seek position, interval and forecast marker are updated together
                    // so the bar always describes the frame being shown.
                    playerMenu.setHour(weatherData.get(frame).getRadarDate());
                    playerMenu.setSeekHour(frame);
                    interval = playerMenu.getInterval();
                    if(weatherData.get(frame).isForecast()) {
                        playerMenu.setForecastVisibility(true);
                    } else {
                        playerMenu.setForecastVisibility(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    
                } 
            }
        }
        
    }
    

    /**
     * places needle for my location - if inside land otherwise not
     */
    private void checkIfNeedleIsVisible(Location location) {
        // A null location leaves the pin exactly as it was.
        if (location != null) {
            // check if current location is inside land
            LocationBorders borders = LocationChecker.getLocation(position);
            ImageView pin = (ImageView) layout.findViewById(R.id.pin);
            // The borders of the current position field are used, so callers must set position
            // before calling.
            if (borders.inBorders(location)) {
                LayoutParams params = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                display = getActivity().getWindowManager()
                        .getDefaultDisplay();
                ImageView image = (ImageView) layout
                        .findViewById(R.id.cities_image);
                
                // If the map image is wider than about square (ratio > 0.95), the map is taken to
                // be 0.9275 times the image height wide and centered, and the leftover is split
                // into smallScreenMargin. Example: an image of 1000x800 gives a width of 742 and a
                // margin of (1000 - 742) / 2 = 129. A width of 0 before layout skips this.
                int width = image.getWidth();
                if (image.getWidth() != 0) {
                    float ratio = (float)image.getWidth() / image.getHeight();
                    if (ratio > 0.95) {
                        width = (int) (image.getHeight()*0.9275f);
                    	smallScreenMargin = (image.getWidth() - width)/2;
                    }
                }

                // The latitude's fraction of the way from toY to fromY, times the image height,
                // minus 90% of the pin height so the pin's tip sits on the point. Example: height
                // 800, toY 55, fromY 47, latitude 51 gives 400; a pin 40 high gives 364.
                int margin = (int) (image.getHeight() * (borders.toY - location
                        .getLatitude()) / (borders.toY - borders.fromY))
                        - pin.getHeight() * 9 / 10;
                // The longitude's fraction from fromX to toX times width, minus a quarter of the
                // pin width, plus the offset. Example: width 742, fromX 6, toX 15, longitude 10.5
                // gives 371; a pin 40 wide and a 129 offset give 361 + 129 = 490.
                int marginLeft = width
                        - (int) (width * (borders.toX - location.getLongitude()) / (borders.toX - borders.fromX))
                        - pin.getWidth()/4
                        + smallScreenMargin;
                params.setMargins(marginLeft, margin, 0, 0);
                pin.setLayoutParams(params);
                pin.setVisibility(View.VISIBLE);

            } else {
                // Outside the region's borders the pin is hidden but keeps its old layout.
                pin.setVisibility(View.INVISIBLE);
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the last known location on each start so the pin follows any move made while
        // stopped.
        if(getLastBestLocation() != null) {
            currentBestLocation = getLastBestLocation();
            checkIfNeedleIsVisible(currentBestLocation);
        }
        EasyTracker.getInstance().setContext(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void setColors() {
        // Loaded from resources on every call. Its pixel colors must match the ints below exactly
        // for touches to resolve.
        colorMap = BitmapFactory.decodeResource(getResources(),
                R.drawable.color_table2);
        colorToPosition = new SparseIntArray();
        // Keys 2 to 17 match the cases in changeScreen, so a picked color always selects a known
        // map.
        colorToPosition.put(-13312, 2); // baden-wuertemberg
        colorToPosition.put(-16777012, 3); // bayern
        colorToPosition.put(-16711681, 4); // berlin
        colorToPosition.put(-16776961, 5); // brandenburg
        colorToPosition.put(-16777089, 6); // bremen
        colorToPosition.put(-8454017, 7); // hamburg
        colorToPosition.put(-16744704, 8); // hessen
        colorToPosition.put(-65281, 9); // mecklenburg-west-pommern
        colorToPosition.put(-8454144, 10); // niedersachsen
        colorToPosition.put(-16744577, 11); // nord rhein westfalen
        colorToPosition.put(-16724992, 12); // rheinland-pfalz
        colorToPosition.put(-3407872, 13); // saarland
        colorToPosition.put(-16711936, 14); // sachsen
        colorToPosition.put(-256, 15); // sachsen-anhalt
        colorToPosition.put(-65536, 16); // schleswig-holstein
        colorToPosition.put(-8225024, 17); // thueringen
    }

    /**
     * changing view selector depending on selected land
     * 
     * @param position Landkey
     */
    public void changeScreen(int position) {

        // make sure we have to find my current location in a new view
        // (we don't know if we stay in screen, but if screen changes, show
        // location)
        final Handler h = new Handler();
        // Placing the pin is delayed 30 ms on the UI thread, so it runs after this method has
        // swapped the images, and it reads whatever position the field holds then.
        h.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {               
                if(getLastBestLocation() != null) {
                    currentBestLocation = getLastBestLocation();
                    checkIfNeedleIsVisible(currentBestLocation);
                }
            }
        }, 30);

        // A key outside 1 to 17 matches no case, which leaves title and images unchanged while the
        // data logic below still runs.
        switch (position) {
            case 1:
                title.setText(getString(R.string.germany));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_eu_de));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_eu_de_cities));
                break;
            case 2:
                title.setText(getString(R.string.baden_wurttemberg));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm101));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm101_cities));
                break;
            case 3:
                title.setText(getString(R.string.bavaria));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm102));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm102_cities));
                break;
            case 4:
                title.setText(getString(R.string.berlin));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm116));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm116_cities));
                break;
            case 5:
                title.setText(getString(R.string.brandenburg));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm111));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm111_cities));
                break;
            case 6:
                title.setText(getString(R.string.bremen));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm103));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm103_cities));
                break;
            case 7:
                title.setText(getString(R.string.hamburg));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm104));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm104_cities));
                break;
            case 8:
                title.setText(getString(R.string.hesse));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm105));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm105_cities));
                break;
            case 9:
                title.setText(getString(R.string.mecklenburg_west_pomerania));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm112));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm112_cities));
                break;
            case 10:
                title.setText(getString(R.string.lower_saxony));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm106));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm106_cities));
                break;
            case 11:
                title.setText(getString(R.string.north_rhine_westphalia));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm107));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm107_cities));
                break;
            case 12:
                title.setText(getString(R.string.rhineland_palantinate));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm108));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm108_cities));
                break;
            case 13:
                title.setText(getString(R.string.saarland));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm109));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm109_cities));
                break;
            case 14:
                title.setText(getString(R.string.saxony));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm113));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm113_cities));
                break;
            case 15:
                title.setText(getString(R.string.saxony_anhalt));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm114));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm114_cities));
                break;
            case 16:
                title.setText(getString(R.string.schleswig_holstein));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm110));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm110_cities));
                break;
            case 17:
                title.setText(getString(R.string.thuringia));
                backgroundImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm115));
                citiesImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.hinter_deadm115_cities));
                break;
        }
        // The analytics label is the title text, so it records the old title if no case matched.
        Stats.trackEvent("click", "Page switch", title.getText().toString(), 0L, getActivity());
        // frame and frameTemp are reset together so animFrame does not take over an old seek
        // value. changeFrame still sees the previous region's list here, and the blank image set
        // next is what stays visible until new frames load.
        frame = 0;
        frameTemp = frame;
        changeFrame();
        animImage.setImageResource(R.drawable.blank);
        // A new receiver on every switch; onReceiveResult compares land_id with position to choose
        // which frames to load.
        mReceiver = new MyResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        // Clearing the list makes ticks during a download show nothing, instead of the previous
        // region's frames.
        weatherData = null;

        // Stale and online starts a download. Fresh loads from the database. Stale and offline
        // flashes the error and shows the stored frames.
        if (isDataTooOld(position) && InternetHelper.isOnline(getActivity()))  {
            // Same download setup as in onCreateView: the loop halts and the seek bar stays
            // blocked until onReceiveResult.
            playerMenu.setProgressVisibility(true);
            playerMenu.setHourVisibility(false);
            playerMenu.blockSeekBar(true);
            stop = true;
            playerMenu.setForecastVisibility(false);
            Intent intent = new Intent(getActivity(), DownloadService.class);
            intent.putExtra("land_id", position);
            intent.putExtra("receiverTag", mReceiver);
            getActivity().startService(intent);
        } else if (!isDataTooOld(position)) {

            // load stored images
            getImagesForAnimation(position);

            // Shows frame 0 of the list just loaded, since frame was reset above.
            changeFrame();

        } else if(isDataTooOld(position) && !InternetHelper.isOnline(getActivity())){
	        	// Stale and offline: the stored frames are still loaded, and the error overlay is
	        	// shown for 3000 ms.
	        	getImagesForAnimation(position);
	        	error.setVisibility(View.VISIBLE);
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						error.setVisibility(View.GONE);
					}
				}, 3000);
        }

    }

    /**
     * gets images for animation from the database and stores them in an Arraylist
     * 
     * @param position Landkey
     */
    public void getImagesForAnimation(int position) {

        // Reads the stored frames for a region key and replaces weatherData with them. The
        // database is locked only around the read, and it is unlocked before the adapter and
        // manager are closed.
        mWeather = mDb.getWeatherDbAdapter();
        mWeather.open();
        mDb.lockDatabase();
        weatherData = mWeather.getData(position);
        mDb.unlockDatabase();
        mWeather.close();
        mDb.close();
    }

    @Override
    public void onPause() {
    	// Setting stop makes the next pending tick end the loop instead of reposting.
    	stop = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        // stop mirrors the player's pause state, so a paused player stays paused after resume.
        if(playerMenu.isPause()) {
            stop = true;
        } else {
            stop = false;
        }
        // Reloads the current region, which may start a download or load stored frames.
        changeScreen(position);
        
        // make sure handler is empty (clear all possible animations and let 1 start)
        animHandler.removeCallbacksAndMessages(null);

        // this will restart animation
        // frame will get a higher +1 for every call of handler
        animHandler.postDelayed(handlePics, interval);
        super.onResume();
    }

    /**
     * animating current frame forwards
     */
    public void animFrame() {
        
        // Wraps frame, takes the seek bar's frame if it changed while playing, shows the frame if
        // the fragment is attached, then increments frame so it points at the next one. Example:
        // size 10 and frame 10 wrap to 0; frame 0 is shown and frame becomes 1.
        if (weatherData != null) {
            if (weatherData.size() > 0) {
                if (frame > weatherData.size() - 1)
                    frame = 0;
                if (frame < 0)
                    frame = weatherData.size()-1;
                if(playerMenu.getFrame() != frameTemp && !playerMenu.isPause()) {
                    frame = playerMenu.getFrame();
                    frameTemp = frame;
                }
               if(isAdded()) {
	                try {
	                    animImage.setImageDrawable(new BitmapDrawable(
	                            getResources(), BitmapFactory.decodeFile(weatherData.get(frame).getPath(), opts)));
	                    playerMenu.setHour(weatherData.get(frame).getRadarDate());
	                    playerMenu.setSeekHour(frame);
	                    interval = playerMenu.getInterval();
	                    if(weatherData.get(frame).isForecast()) {
	                        playerMenu.setForecastVisibility(true);
	                    } else {
	                        playerMenu.setForecastVisibility(false);
	                    }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                    
	                }
	                frame++;
	               
               }
            }
        }
    }
    
    public void changeFrame() {
        // Wraps the index in both directions: -1 becomes size - 1 and size becomes 0. With an
        // empty list, frame becomes 0 or stays -1 and nothing is shown.
        if (weatherData != null) {
            if (frame < 0)
                frame = weatherData.size()-1;
            if(frame > weatherData.size() -1)
                frame = 0;
        }
        if (weatherData != null) {
            if (weatherData.size() > 0 && frame < weatherData.size()) {
                try {
                    // A decode or lookup failure is printed and swallowed, so the animation keeps
                    // running with the previous image.
                    animImage.setImageDrawable(new BitmapDrawable(
                            getResources(), BitmapFactory.decodeFile(weatherData.get(frame).getPath(), opts)));
                    playerMenu.setHour(weatherData.get(frame).getRadarDate());
                    playerMenu.setSeekHour(frame);
                    interval = playerMenu.getInterval();
                    if(weatherData.get(frame).isForecast()) {
                        playerMenu.setForecastVisibility(true);
                    } else {
                        playerMenu.setForecastVisibility(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    
                } 
                // Requests a garbage collection after every frame decode, which happens once per
                // interval while playing.
                System.gc();
            }
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // If the user switched regions during the download, the frames of the current position are
        // loaded instead of the downloaded ones. resultCode is not checked.
        if(position == resultData.getInt("land_id")) {
            getImagesForAnimation(resultData.getInt("land_id"));
        } else {
            getImagesForAnimation(position);
        }
        // The timestamp is stored for the region that was downloaded, not for the one on screen,
        // so that region counts as fresh for the next five minutes.
        setDataTime(resultData.getInt("land_id"));
        playerMenu.setProgressVisibility(false);
        playerMenu.blockSeekBar(false);
        playerMenu.setHourVisibility(true);
        stop = false;
        // Playback restarts with a single tick if the player is running. If paused, only the
        // current frame is redrawn.
        if(!playerMenu.isPause()) {
        	
        	// make sure handler is empty (clear all possible animations and let 1 start)
            animHandler.removeCallbacksAndMessages(null);

            // this will restart animation
            // frame will get a higher +1 for every call of handler
            animHandler.postDelayed(handlePics, interval);
        } else {
            changeFrame();
        }
        
    }
    
    /**
     * checks if data is at least 5 minutes old, then we need to download new data
     * otherwise let animation run
     * 
     * @param position Landkey
     * @return true if older, false if data newer than 5 minutes
     */
    public boolean isDataTooOld(int position) {
        // A region never downloaded has no key and reads 0, so it is always stale. 300000 ms is
        // five minutes, and an age of exactly five minutes counts as stale. Example: a download
        // 299 s ago returns false.
        long lastDownload = settings.getLong("land_" + position, 0);
        Calendar now = Calendar.getInstance();
        if((now.getTimeInMillis() - lastDownload >= 300000)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * persisting last download time in shared pref
     * 
     * @param position Landkey
     */
    public void setDataTime(int position) {
        // Stores the current time under the same "land_" + position key that isDataTooOld reads.
        // commit writes synchronously.
        Calendar now = Calendar.getInstance();
        Editor editor = settings.edit();
        editor.putLong("land_" + position, now.getTimeInMillis());
        editor.commit();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Each creation of the options menu reports NEXT to the host.
        mCallback.onViewPagerSelected(Direction.NEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each preparation of the options menu also reports NEXT, so the host may receive this
        // repeatedly.
        mCallback.onViewPagerSelected(Direction.NEXT);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Built in onCreate, before onCreateView, so every frame decode has these options. The 32
        // KiB temp buffer is reused across decodes.
        opts = new BitmapFactory.Options();
        opts.inDither=false;                     //Disable Dithering mode
        opts.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
        opts.inInputShareable=true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
        opts.inTempStorage=new byte[32 * 1024];
        super.onCreate(savedInstanceState);
    }

    public int getPosition() {
        return position;
    }
    
    /**
     * Switching through the setter reloads title, map, pin and frames for the new region.
     */
    public void setPosition(int pos) {
    	position = pos;
        changeScreen(position);
    }
    
    private Location getLastBestLocation() {
        // Requires mLocationManager, so this must not run before onCreateView sets it.
        Location locationGPS = mLocationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
        Location locationNet = mLocationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
         
        long GPSLocationTime = 0;
        if( null != locationGPS ) { GPSLocationTime = locationGPS.getTime(); }
     
        long NetLocationTime = 0;
     
        if( null != locationNet ) {
            NetLocationTime = locationNet.getTime();
        }
     
        // Returns the newer of the two last known fixes, where a missing fix counts as time 0. On
        // a tie it returns the network fix, which is null when both are missing.
        if( 0 < GPSLocationTime - NetLocationTime ) {
            return locationGPS;
        }
        else {
            return locationNet;
        }
    }


}
