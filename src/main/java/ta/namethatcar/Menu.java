/*
 * Runs the app's start screen: it shows the last game's scores and ranks, the ads and a news
 * strip, and it opens popups for choosing a game's length and difficulty, the sub-menu, rating,
 * sharing and contacting. `initializeUI` looks up every view, sizes the large buttons and score
 * labels to the screen, and re-opens any popup that was showing. `onCreate` and
 * `onConfigurationChanged` both call it after setting the layout. One `onClick` routes every
 * button in the layout and in the popups by comparing the clicked view against the stored button
 * fields, so a button must have been looked up before its click can match. Text fields, the
 * difficulty bar and the game settings are saved to the app's shared preferences as they change. A
 * background timer thread and a delayed fetch thread post their results back to the UI thread
 * through `handler`.
 */
package ta.namethatcar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;

import java.text.NumberFormat;
import java.util.ArrayList;

public class Menu extends Activity implements View.OnClickListener, TextWatcher,View.OnLongClickListener,SeekBar.OnSeekBarChangeListener{
/**
 * When true, the handler and `onCreate` write timing details to the log; it is also passed to the
 * text-scaling calls.
 */
boolean debug=false;
	/**
	 * Popup windows are built fresh each time they are shown. `initializeUI` checks whether each
	 * one is still open so it can rebuild it at the new screen size.
	 */
	PopupWindow mainMenu;
	PopupWindow rateMenu;
	PopupWindow sharePopup;
	PopupWindow contactPopup;
	PopupWindow gameLenMenu;

	/**
	 * Lets the anonymous `Handler` and `Runnable` classes refer to the activity, where `this`
	 * would mean the inner object.
	 */
	Menu thisMenu=this;
	/**
	 * Game-length buttons in the game-length popup. A click on one of them starts a game of 10,
	 * 20, 30, 40 or 50.
	 */
	Button b10,b20,b30,b40,b50;
	private Button shareEmailButton,shareNowButton,shareClear;
	private EditText shareEditText;
	/**
	 * The timer runs on its own thread, `timerThread`, and reports through `handler`. `onDestroy`
	 * shuts it down.
	 */
	UITimer timer;
	Thread timerThread;
	
	/**
	 * Screen size in pixels, read in `initializeUI`. Every popup and text-size calculation is
	 * scaled from these values.
	 */
	int width,height;
	private Button startButton;
	private Button viewScoresButton;
	private Button menuButton,aboutButton,settingsButton,buyFullButton,moreAppsButton,shareAppButton,contactDevButton,contactClearButton,contactEmailButton;
	private EditText unlockEditText,contactEditText;
	SeekBar diffSeekBar;
	TextView diffText;
	// rate/contact
	Button bRateNow, bRateLater, bRateNever;
	
	NewsView newsView;
	
	/** variables to hold the popup menu */
	ArrayList<Button> popupMenuButtons;
	/**
	 * The three main buttons are collected here so they can all be given one shared text size.
	 */
	ArrayList<Button> largeButtons;
	LinearLayout adHolder,newsHolder;
	TextView scoreView1,scoreView2,scoreView3,scoreView4,scoreView5;
	/**
	 * The five score labels are given one shared text size, which is the smallest size that fits
	 * all of them.
	 */
	ArrayList<TextView> scoreTextViews;
	
/**
 * Built while the activity is constructed on the main thread, so messages are handled on the UI
 * thread. Each message carries a `String` in `obj`, and the first matching prefix picks the
 * action.
 */
Handler handler=new Handler(){
		
		@Override
        public void handleMessage(Message msg){
             String mess=(String)msg.obj;
            if( mess.equalsIgnoreCase("updateFromScoreManager"))updateScoreLabels();    	    	
            else if( mess.startsWith("UIThread")) {
            	// `arg2` is compared with the current time modulo 1,000,000 ms, so the delay is
            	// only meaningful when the sender stamped `arg2` the same way. Delays over 50 ms
            	// are logged only when `debug` is on.
            	int c=msg.arg1;
            	int time=(int) (System.currentTimeMillis()%1000000);
            	int delay=time-msg.arg2;
            	if( debug && delay>50) Log.v("wtf", "recieved message from UIThread "+c+"   delay: "+delay);
            	
            }
            else if( mess.startsWith("refreshAdman")) {
            	Log.w("wtf","call refresh adamn");
            	getApp().getAdMan(thisMenu).refresh();
            }
            else if(mess.startsWith("initui")) {
            	initializeUI();
            } else if(mess.startsWith("messageFromDev") ) {
            	
            	// Splitting on the prefix keeps the text between the first and second occurrence.
            	// For example, "messageFromDevHello" gives ["", "Hello"], so "Hello" is shown. A
            	// message with nothing after the prefix yields fewer than two parts and is
            	// ignored.
            	if( mess.split("messageFromDev").length>1) {
            		String message=mess.split("messageFromDev")[1];
            		Ut.showNotification("Message From Developer", message, thisMenu);
            	}
        	} 
        }
		};
	
	 /**
	  * A configuration change such as a rotation is handled here without recreating the activity.
	  * The layout is inflated again, and `initializeUI` then re-finds every view and re-opens any
	  * popup that was showing, at the new dimensions.
	  */
	 @Override  
	 public void onConfigurationChanged(Configuration newConfig) { 
	  super.onConfigurationChanged(newConfig);

	  setContentView(R.layout.menu);
	  initializeUI();
	 }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        
		// The runnable is posted so it runs after the first layout pass, when the content view has
		// a real top offset. That offset is stored as `topHeight`, and the menu and game-length
		// popups shift down by half of it.
		final View activityRootView = findViewById(R.id.menuparent);
		activityRootView.post(new Runnable() {
		    public void run() {
		    	Rect rect= new Rect();
		    	Window window= getWindow();
		    	window.getDecorView().getWindowVisibleDisplayFrame(rect);
		    	View view=window.findViewById(Window.ID_ANDROID_CONTENT);
		    	int topHeight=view.getTop();
		    	getApp().prefs.edit().putInt("topHeight", topHeight).commit();
		    }
		});
		
        // The timer thread starts before the UI is built; anything it posts is queued on the
        // handler until the main thread is free.
        timer=new UITimer(handler);
        timerThread=  new Thread(timer);
		timerThread.start();
		
    	long t0=System.currentTimeMillis();
	    if(debug) Log.v("wtf","Menu onCreate() started ");  
    	// Registers this instance with the application object so other code can reach the live
    	// menu.
    	getApp().menu=this;
    	initializeUI();
    	
    	// update alltime ranking if last time updated was long ago
		float minutes=1.f;
		long ms=(long) (1000*60*minutes);
    	long lastTimeRankingsRefreshed=getApp().prefs.getLong("lastTimeRankingsRefreshed", 0);
    	// Asks for a fresh ranking only when more than one minute (60,000 ms) has passed since
    	// `lastTimeRankingsRefreshed`. A missing value of 0 always qualifies.
    	if(System.currentTimeMillis()>(lastTimeRankingsRefreshed+ms)) {
     	   this.updateRankings();
    	}
    	
    	
	    // An interstitial ad is shown only if several conditions all hold. At least
	    // `min_time_between_appbrain_show` ms (default 5000) must have passed since the last one,
	    // and the build must be neither paid nor gift. A random draw must also fall below
	    // `appbrain_open_perc`; for example, 0.3 shows it on about 30% of opens, and the default
	    // of 0 never shows it.
	    if( (System.currentTimeMillis()-getApp().prefs.getLong(Ut.timeOfAppbrainLastShow, 0))>
	    	 getApp().prefs.getInt(Ut.min_time_between_appbrain_show, 5000)
	    	 && getApp().prefs.getBoolean(Ut.isPaidVersion, false)==false
	    	&& getApp().prefs.getBoolean(Ut.isGiftVersion, false)==false
	    	&& getApp().prefs.getFloat("appbrain_open_perc", 0)>Math.random()) {
	    	getApp().prefs.edit().putLong(Ut.timeOfAppbrainLastShow, System.currentTimeMillis()).commit();
	    	AppBrain.getAds().showInterstitial(this);
	    }
	    
	    
		long te=System.currentTimeMillis()-t0;
		if(debug) Log.i("wtf", "time for Menu onCreate() to run : "+te);      

    }
    
    /**
     * Can run more than once (`onCreate`, `onConfigurationChanged`, or the "initui" message), so
     * it first empties containers that hold shared views and then rebuilds every reference to the
     * current layout.
     */
    public void initializeUI() {
	    if(debug) Log.v("wtf","menu initializeUI() started");  
    	
    	// An Android view can have only one parent. The news and ad holders are emptied before the
    	// shared views are added again under the new layout.
    	if(newsHolder!=null) newsHolder.removeAllViews();
    	largeButtons=new ArrayList<Button>();
    	// add ad views

    	
    	if( adHolder!=null) adHolder.removeAllViews();
    	adHolder= (LinearLayout) findViewById(R.id.adHolder);
    	// The ad manager's `adHolder` view is reused across layouts. It is re-parented to this
    	// activity before being added to the freshly found container.
    	getApp().getAdMan(this).setNewParent(this);

    	adHolder.addView(getApp().getAdMan(this).adHolder);

		Display display = getWindowManager().getDefaultDisplay(); 
		height = display.getHeight();
		width = display.getWidth();
		// Stores the shorter screen edge, so the value is the same in either orientation. For
		// example, 1080x1920 and 1920x1080 both store 1080.
		getApp().prefs.edit().putInt("width", Math.min(width,height)).commit();
		
		// Reporting is controlled by substring tests on one preference string; here code "20"
		// turns on reporting of the screen size.
		if( getApp().prefs.getString(Ut.reportingVerbosities, "").contains("20")) {
			getApp().report("screen dimensions:  height:"+height+"  width:"+width, getApp().prefs.getInt("sizeToFlush", 10));
		}
		
		startButton= (Button) findViewById(R.id.startButton);
		startButton.setOnClickListener(this);
		largeButtons.add(startButton);
		
		viewScoresButton= (Button) findViewById(R.id.showScoresButton);
		viewScoresButton.setOnClickListener(this);
		viewScoresButton.setOnLongClickListener(this);		
		largeButtons.add(viewScoresButton);
		
		
		menuButton=(Button) findViewById(R.id.showMenuButton);
		menuButton.setOnClickListener(this);	
		largeButtons.add(menuButton);
		
		LinearLayout ll=(LinearLayout) findViewById(R.id.menuparent);
		ll.setBackgroundResource(R.drawable.slate);
		int button_width=0,button_height=0;
		
		// Pixel height set aside for the small ad strip. In free builds it is scaled by the same
		// factor as the buttons and taken off their height.
		int mini_ad_h=75;
		
		int orientation=getResources().getConfiguration().orientation;
        if( orientation==Configuration.ORIENTATION_LANDSCAPE) {
        	button_width=(int) (width*0.24527);
    		button_height=(int) (height*0.2769);
    		if(getApp().prefs.getBoolean(Ut.isPaidVersion, false)==false
    				&& getApp().prefs.getBoolean(Ut.isGiftVersion, false)==false ) {
    			// Worked example in portrait with a height of 1920. The starting height is
    			// (int)(1920*0.2702) = 518. The compound subtraction of 75*0.2702 = 20.265 leaves
    			// (int)497.735 = 497.
    			button_height-=mini_ad_h*0.2769;
    		}
        } else {
        	button_width=(int) (width*0.487);
    		button_height=(int) (height*0.2702);
    		if(getApp().prefs.getBoolean(Ut.isPaidVersion, false)==false
    				&& getApp().prefs.getBoolean(Ut.isGiftVersion, false)==false ) {
    			button_height-=mini_ad_h*0.2702;
    		}
        }
        

		// Starting at 10000 acts as no cap. Each pass takes the smaller of the fitted size for
		// that button's text and box and the running minimum, so the wordiest label sets one size
		// for all three.
		float max_manual_ts=10000;
		for (Button button : largeButtons) {
			String text=button.getText().toString();
			float ts=Ut.scaleTextSingleLine(this, text, button_width,button_height, 4f,
					max_manual_ts,0.61f,0.61f,.001953125f , 0, debug);
			max_manual_ts=Math.min(ts, max_manual_ts);
		}
		for (Button button : largeButtons) {
			button.setTextSize(max_manual_ts);
		}
		// The start button gets 10% more than the shared size so it stands out.
		startButton.setTextSize(max_manual_ts*1.1f);
		
		scoreTextViews=new ArrayList<TextView>();
		
		scoreView1= (TextView) findViewById(R.id.textViewScore1);
		scoreTextViews.add(scoreView1);
		scoreView2= (TextView) findViewById(R.id.textViewScore2);
		scoreTextViews.add(scoreView2);
		scoreView3= (TextView) findViewById(R.id.textViewScore3);
		scoreTextViews.add(scoreView3);
		scoreView4= (TextView) findViewById(R.id.textViewScore4);
		scoreTextViews.add(scoreView4);
		scoreView5= (TextView) findViewById(R.id.textViewScore5);
		scoreTextViews.add(scoreView5);
		
		
		
		if(newsHolder!=null) newsHolder.removeAllViews();
    	newsHolder=(LinearLayout) findViewById(R.id.newsHolderLL);
        // The news view is created only once and is reattached to each new holder, so its state
        // survives configuration changes.
        if(newsView==null)
        	newsView=new NewsView(this, this.getApp());
        
        newsHolder.addView(newsView);
        boolean showNews=getApp().prefs.getBoolean("showNews", true);
        if(!showNews) newsHolder.setVisibility(View.GONE);
        else newsHolder.setVisibility(View.VISIBLE);
 		
 		updateScoreLabels();

 		
 		
 		// Fetches user rankings only when the stored refresh time is less than one minute old,
 		// which is the opposite window to the ranking refresh in `onCreate`.
 		if( getApp().prefs.getLong("lastTimeRankingsRefreshed",0)+60*1000>System.currentTimeMillis()) {
 			  getApp().getScoreMan().getUserRankings();
 		}

		// A popup that was open belongs to the old layout and size. It is dismissed and rebuilt
		// with the current `width` and `height`.
		if( mainMenu!=null && mainMenu.isShowing()) {
			mainMenu.dismiss();
			showMenuPopup();
		} 
		if( rateMenu!=null && rateMenu.isShowing()) {
			rateMenu.dismiss();
			showRateMenuPopup();
		}
		if( sharePopup!=null && sharePopup.isShowing()) {
			sharePopup.dismiss();
			showSharePopup();
		}
		
		if( contactPopup!=null && contactPopup.isShowing()) {
			contactPopup.dismiss();
			showContactPopup();
		}
		
		if( gameLenMenu!=null && gameLenMenu.isShowing()) {
			gameLenMenu.dismiss();
			showGameLenPopup();
		}
		
	// The rating prompt takes priority. The low-disk warning is considered only when no rating
	// prompt is due, and at most once every 30 minutes (1,800,000 ms).
	if( Ut.bugForRating(getApp().prefs)) {
		showRateMenuPopup();
	} else
	if( System.currentTimeMillis()-getApp().prefs.getLong(Ut.timeOfLastLowDiskSpaceWarning, 0)>1800000L &&
		 Ut.isDiskSpaceLow(getApp())) {
		Ut.showDiskFullPopup(this);
	}
		// The key includes the version string, so this notice appears once per app version. It
		// appears only when the `is_server_based` resource is "true".
		String key= "firstRun"+this.getResources().getString(R.string.version);
		if( (	thisMenu.getResources().getString(R.string.is_server_based)).equals("true") 
				&& getApp().prefs.getBoolean(key, true)) {
			String mess="Please note that this app comes with a limited number of images and more are " +
					"automatically downloaded while you use the app.  For those of you concerned about " +
					"data usage while your device is not on wifi, you can disable the automatic downloads by " +
					"visiting the settings page under the menu.";			
			// The "nook" build replaces the message with its own wording.
			if( (getResources().getString(R.string.mode_market)).equals("nook")) {
				mess="Please note that this app comes with a limited number of images and more are " +
				"automatically downloaded while you use the app.  If you would like to download images for off-line use," +
				" please visit the settings page under the menu";
			}
			Ut.showNotification("", mess, this);
			getApp().prefs.edit().putBoolean(key, false).commit();
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
	    Log.v("wtf","Menu onResume() started ");  
	    

		// Re-parents and re-adds the shared ad view on every resume; `onPause` removes it from
		// `adHolder`.
		getApp().getAdMan(this).setNewParent(this);
    	getApp().currentActivity="menu";
    	adHolder.addView(getApp().getAdMan(this).adHolder);
    	getApp().unPause();
    	
    	newsView.unPause();
    	
    	getApp().menu=this;
    	// The fetch waits 800 ms off the UI thread before running, so it does not compete with the
    	// screen's first drawing. The handler is passed along, and its "messageFromDev" branch is
    	// what shows such text.
    	final Thread th=new Thread(new Runnable() {       	
    		public void run() {
			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    			getApp().getdb().userData.getMessageFromDev(handler);
    		}
    	});
     	th.start();
     	
 		
	    if( getApp().prefs.getString(Ut.reportingVerbosities, "").contains("05")) {
			String mess="menu onResume()";
			getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
	    }
	    
	    // When the "efa" flag is set, each resume also lets the ad manager check its elapsed-time
	    // counter.
	    if(getApp().prefs.getBoolean("efa",false)==true) {
	    	getApp().getAdMan(this).seeIfIncrementForLongEnoughCc();
	    }
	    
    }
    
    @Override
    protected void onPause() {
    	Log.v("wtf", "menu onPause called");
    	
    	// Empties the ad container before pausing, which frees the shared ad view for the next
    	// activity that adopts it.
    	adHolder.removeAllViews();
    	super.onPause();
    	getApp().pause();
    	
    	newsView.pause();
    	
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Stops the timer loop started in `onCreate`. Without this call its thread would keep
    	// posting to the handler of a destroyed activity.
    	timer.shutdown();
    }
    
    /**
     * Builds the rating prompt at 94% of the screen width and `height`/1.15 (about 87%). For
     * example, a height of 1920 gives 1669. Its three buttons route back through `onClick`.
     */
    public void showRateMenuPopup() {
        LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int w=(int) (width*0.94); int h=(int) (height/1.15);
        rateMenu=new PopupWindow(inflater.inflate(R.layout.popup_rate, null,false),w,h,true);
		bRateNow=(Button)rateMenu.getContentView().findViewById(R.id.buttonRateNow);
        bRateNow.setOnClickListener(this);
		bRateLater=(Button)rateMenu.getContentView().findViewById(R.id.buttonRateLater);
        bRateLater.setOnClickListener(this);
		bRateNever=(Button)rateMenu.getContentView().findViewById(R.id.buttonRateNever);
        bRateNever.setOnClickListener(this);

		// An Android `PopupWindow` needs a background drawable to dismiss on outside touches and
		// the back key. An empty `BitmapDrawable` supplies one without drawing anything.
		rateMenu.setBackgroundDrawable(new BitmapDrawable());
		// Showing is posted to the root view so it happens once the window is attached. A popup
		// shown before the window has a token fails.
		findViewById(R.id.menuparent).post(new Runnable(){        	
    		public void run() {
                rateMenu.showAtLocation(findViewById(R.id.menuparent),Gravity.CENTER, 0,0);
    		}
    	});       
	}   	
    /**
     * Width is 96% of the screen in portrait and 62% in landscape, and height is `height`/1.15.
     * Text sizes come from the start button's size so the sub-menu scales with the main screen.
     */
    public void showMenuPopup() {
        LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        float w,h;
        w=0.96f;
        int orientation=getResources().getConfiguration().orientation;
        if( orientation==Configuration.ORIENTATION_LANDSCAPE) {
        	w=0.62f;
        }
        w*=width; 
        int popupWidth=(int) w;
        h=(int)(height/1.15);
        mainMenu=new PopupWindow(inflater.inflate(R.layout.popup_menu, null,false),popupWidth,(int) h,true);
        TextView popupMenuTitle=(TextView)mainMenu.getContentView().findViewById(R.id.popupMenuTitle);
        // `getTextSize` returns pixels and is raised to a power below 1 to shrink large sizes
        // more. For example, 40 px gives 40^0.82 ≈ 20.6 for the title and 40^0.75 ≈ 15.9 for the
        // buttons.
        popupMenuTitle.setTextSize((float) Math.pow(startButton.getTextSize(),.82));
        
        float ts=(float) Math.pow(startButton.getTextSize(),.75);

		aboutButton=(Button)mainMenu.getContentView().findViewById(R.id.menuButtonAbout);
        aboutButton.setOnClickListener(this);
        aboutButton.setTextSize(ts);

        settingsButton=(Button)mainMenu.getContentView().findViewById(R.id.menuButtonSettings);
        settingsButton.setOnClickListener(this);
        settingsButton.setTextSize(ts);
        // Settings is offered only in server-based builds, the buy button only in the "gplay"
        // market mode, and more apps everywhere except "nook".
        if( (getResources().getString(R.string.is_server_based)).equals("false")) {
        		settingsButton.setVisibility(View.GONE);
        }
		buyFullButton=(Button)mainMenu.getContentView().findViewById(R.id.menuButtonBuyFull);
		buyFullButton.setOnClickListener(this);
		buyFullButton.setOnLongClickListener(this);
		buyFullButton.setTextSize(ts);
		int darkGreen=Color.rgb(21, 222, 44);
		// `MULTIPLY` tints the button's existing background green rather than replacing it.
		buyFullButton.getBackground().setColorFilter(darkGreen, PorterDuff.Mode.MULTIPLY);
		
        if(!(getResources().getString(R.string.mode_market)).equals("gplay")) {
        	buyFullButton.setVisibility(View.GONE);
        }        

        moreAppsButton=(Button)mainMenu.getContentView().findViewById(R.id.menuButtonMoreApps);
        moreAppsButton.setOnClickListener(this);
        moreAppsButton.setTextSize(ts);
        if( (getResources().getString(R.string.mode_market)).equals("nook")) {
        		moreAppsButton.setVisibility(View.GONE);
        }
        shareAppButton=(Button)mainMenu.getContentView().findViewById(R.id.menuButtonShareApp);
        shareAppButton.setOnClickListener(this);
        shareAppButton.setTextSize(ts);
        
        contactDevButton=(Button)mainMenu.getContentView().findViewById(R.id.menuButtonContact);
        contactDevButton.setOnClickListener(this);
        contactDevButton.setTextSize(ts);
        
        mainMenu.setBackgroundDrawable(new BitmapDrawable());
		findViewById(R.id.menuparent).post(new Runnable(){        	
    		public void run() {
                mainMenu.showAtLocation(findViewById(R.id.menuparent),Gravity.CENTER, 0,
                		getApp().prefs.getInt("topHeight", 10)/2 );
    		}
    	});       


	}
	
	
	    /**
	     * Opens the screen for choosing game length and difficulty, sized to 89% of the width in
	     * portrait and 59% in landscape. Text is the start button's pixel size raised to 0.77; for
	     * example, 40 px gives about 17.1.
	     */
	    public void showGameLenPopup() {
	        LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        float ts=(float) Math.pow(startButton.getTextSize(),.77);
	        float w=0.89f;
	        int orientation=getResources().getConfiguration().orientation;
	        if( orientation==Configuration.ORIENTATION_LANDSCAPE) w=0.59f;
	        w*=width;        
	        int popupWidth=(int) w;
	        int h=(int)(height/1.15);
	        
	        gameLenMenu=new PopupWindow(inflater.inflate(R.layout.popup_select_game, null,false),popupWidth,h,true);
	        
	        TextView gameLenTitle=(TextView)gameLenMenu.getContentView().findViewById(R.id.popupSelectGameLenText);
	        gameLenTitle.setTextSize(ts);
	        
	        TextView diffTitle1=(TextView)gameLenMenu.getContentView().findViewById(R.id.popupSelectGameLenDiffText1);
	        diffTitle1.setTextSize(ts);
	        
	        diffText=(TextView)gameLenMenu.getContentView().findViewById(R.id.popupSelectGameLenDiffText2);
	        diffText.setTextSize(ts);
	        // Difficulty defaults to 50 until the seek bar is first moved.
	        diffText.setText(getApp().prefs.getInt("difficulty", 50)+"%");
	        
	        diffSeekBar=(SeekBar)gameLenMenu.getContentView().findViewById(R.id.diffSeekBar);
	        // The listener is attached before `setProgress`. When the stored value differs from
	        // the bar's current position it triggers `onProgressChanged`, which rewrites the same
	        // value and label.
	        diffSeekBar.setOnSeekBarChangeListener(this);
	        diffSeekBar.setProgress(getApp().prefs.getInt("difficulty", 50));
	        
			b10=(Button)gameLenMenu.getContentView().findViewById(R.id.popupSelectGameLenButton10);
	        b10.setOnClickListener(this);
	        // The 10-question button's text is 2 units larger than the other four.
	        b10.setTextSize(2+ts);
	        
	        b20=(Button)gameLenMenu.getContentView().findViewById(R.id.popupSelectGameLenButton20);
	        b20.setOnClickListener(this);
	        b20.setTextSize(ts);
	        
	        b30=(Button)gameLenMenu.getContentView().findViewById(R.id.popupSelectGameLenButton30);
	        b30.setOnClickListener(this);
	        b30.setTextSize(ts);
	        
	        b40=(Button)gameLenMenu.getContentView().findViewById(R.id.popupSelectGameLenButton40);
	        b40.setOnClickListener(this);
	        b40.setTextSize(ts);
	        
	        b50=(Button)gameLenMenu.getContentView().findViewById(R.id.popupSelectGameLenButton50);
	        b50.setOnClickListener(this);
	        b50.setTextSize(ts);
	        
	        gameLenMenu.setBackgroundDrawable(new BitmapDrawable());
			findViewById(R.id.menuparent).post(new Runnable(){        	
	    		public void run() {
	                gameLenMenu.showAtLocation(findViewById(R.id.menuparent),Gravity.CENTER, 0, getApp().prefs.getInt("topHeight", 10)/2);
	    		}
	    	});       

		}

	    /**
	     * Opens the share popup; its draft text is restored from the "shareText" preference.
	     */
	    public void showSharePopup() {
	        LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        int w=(int) (width*0.94); int h=(int) (height/1.15);
	        sharePopup=new PopupWindow(inflater.inflate(R.layout.popup_send, null,false),w,h,true);

	       
	        // Builds other than "gplay" hide one text view and replace the summary wording.
	        if( !getResources().getString(R.string.mode_market).equals("gplay")) {
	        	 TextView tv=(TextView) sharePopup.getContentView().findViewById(R.id.shareWithFriendHideFromAmazonAndNook1);
	 			tv.setVisibility(View.GONE);
	 			tv=(TextView) sharePopup.getContentView().findViewById(R.id.shareWithFriendSumm);
	 			tv.setText("Text entered below will appear first in your message followed by a download link");
	        }

	        
	        
	        
			shareEmailButton=(Button)sharePopup.getContentView().findViewById(R.id.buttonSendEmail);
			shareEmailButton.setOnClickListener(this);
	        
			shareNowButton=(Button)sharePopup.getContentView().findViewById(R.id.buttonSendText);
			shareNowButton.setOnClickListener(this);

			shareEditText=(EditText)sharePopup.getContentView().findViewById(R.id.editTextShare);
			// The watcher is added before the saved text is restored, so restoring it fires
			// `afterTextChanged` once and stores the same value again.
			shareEditText.addTextChangedListener(this);
			shareEditText.setText(getApp().prefs.getString("shareText", ""));

			shareClear=(Button)sharePopup.getContentView().findViewById(R.id.buttonSendClear);
			shareClear.setOnClickListener(this);
			
	        sharePopup.setBackgroundDrawable(new BitmapDrawable());
			findViewById(R.id.menuparent).post(new Runnable(){        	
	    		public void run() {
	                sharePopup.showAtLocation(findViewById(R.id.menuparent),Gravity.CENTER, 0,0);
	    		}
	    	});       

		}	   


	    /**
	     * Opens the contact popup in the same way as the share popup. Its draft is kept in the
	     * "contactText" preference.
	     */
	    public void showContactPopup() {
	        LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        int w=(int) (width*0.94); int h=(int) (height/1.15);
	        contactPopup=new PopupWindow(inflater.inflate(R.layout.popup_contact_dev, null,false),w,h,true);



			contactEmailButton=(Button)contactPopup.getContentView().findViewById(R.id.buttonContactEmail);
			contactEmailButton.setOnClickListener(this);

			contactClearButton=(Button)contactPopup.getContentView().findViewById(R.id.buttonContactClear);
			contactClearButton.setOnClickListener(this);
			
			contactEditText=(EditText)contactPopup.getContentView().findViewById(R.id.editTextEmailDev);
			contactEditText.addTextChangedListener(this);
			contactEditText.setText(getApp().prefs.getString("contactText", ""));
			
	        contactPopup.setBackgroundDrawable(new BitmapDrawable());
			findViewById(R.id.menuparent).post(new Runnable(){        	
	    		public void run() {
	                contactPopup.showAtLocation(findViewById(R.id.menuparent),Gravity.CENTER, 0,0);
	    		}
	    	});       

		}	   

	/**
	 * One handler serves the main screen and every popup by comparing `v` against the stored
	 * button fields. A field from a popup that has not been built yet is null and never matches.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;		
		// Every game starts with a new `GameMan` registered in the shared database object, so no
		// state from a previous game carries over. The button sets its duration.
		if(v==b10||v==b20||v==b30||v==b40||v==b50) {
			
			GameMan gm=new GameMan( getApp());
			getApp().getdb( ).setGameManager(gm);
			intent= new Intent();
			intent.setClass(this, ShowImage.class);
			if(v==b10) getApp().getdb().gameMan.setGameDuration(10);
			else if(v==b20){getApp().getdb().gameMan.setGameDuration(20);}
    		else if(v==b30){getApp().getdb().gameMan.setGameDuration(30);}
    		else if(v==b40){getApp().getdb().gameMan.setGameDuration(40);}
    		else if(v==b50){getApp().getdb().gameMan.setGameDuration(50);}
			
		    if(getApp().prefs.getString(Ut.reportingVerbosities, "").contains("10")) {
				String mess="starting a game of length "+getApp().getdb().gameMan.numQuestions;
				getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
		    }

			// Finishing before starting `ShowImage` removes this screen from the back stack.
			// Leaving the game then does not return to this instance, and a fresh menu is created
			// later.
			this.finish();
			
			startActivity(intent);
		}
		else {
			if( v==startButton ) {
				if( getApp().prefs.getString(Ut.reportingVerbosities, "").contains("07")) {
					String mess="menu start button clicked";
					getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
					}
					
					showGameLenPopup();
				
			}
			else if( v == viewScoresButton  ) {
				if( getApp().prefs.getString(Ut.reportingVerbosities, "").contains("07")) {
					String mess="menu scores button clicked";
					getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
				}
				intent = new Intent(this,LeaderboardsScreenActivity.class);
				startActivity(intent);
			}
			else if( v == menuButton ) {
				if( getApp().prefs.getString(Ut.reportingVerbosities, "").contains("07")) {
					String mess="menu menu button clicked";
					getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
				}
				
				showMenuPopup();
			}
			
			else if( v == aboutButton ) {
				if( getApp().prefs.getString(Ut.reportingVerbosities, "").contains("07")) {
					String mess="sub menu about button clicked";
					getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
				}
				intent = new Intent(this, WebViewActivity.class);
				// The about page's base path defaults by market mode ("gplay" unless "amazon" or
				// "nook"). A "dataPath1" preference overrides it, and "about3.html" is then
				// appended.
				String dataPath1=getApp().getResources().getString(R.string.default_gplay_data_path1);
				if( getApp().getResources().getString(R.string.mode_market).equals("amazon") ){
					dataPath1=getApp().getResources().getString(R.string.default_amazon_data_path1);
				} else if( getApp().getResources().getString(R.string.mode_market).equals("nook") ){
					dataPath1=getApp().getResources().getString(R.string.default_nook_data_path1);
				}

				dataPath1=getApp().prefs.getString("dataPath1",dataPath1);
				
				String url=dataPath1+"about3.html";
				intent.putExtra("url", url);
				startActivity(intent);
			}
			
			else if( v == settingsButton ) {
				if( getApp().prefs.getString(Ut.reportingVerbosities, "").contains("07")) {
					String mess="sub menu settings button clicked";
					getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
				}
				intent = new Intent(this, DataMan.class);
				startActivity(intent);								
			}
			
			else if( v == moreAppsButton ) {
				if( getApp().prefs.getString(Ut.reportingVerbosities, "").contains("07")) {
					String mess="sub menu more apps button clicked";
					getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
				}
				// The store page is chosen by market mode: "gplay", "amazon" or "nook".
				intent = new Intent(Intent.ACTION_VIEW);
				String marketMode=getResources().getString(R.string.mode_market);
				if( marketMode.equals("gplay") ) {
					intent.setData(Uri.parse(getResources().getString(R.string.url_more_apps_gplay)));
				} else if( marketMode.equals("amazon") ) {
					intent.setData(Uri.parse(getResources().getString(R.string.url_more_apps_amazon)));
				}else if( marketMode.equals("nook") ) {
					intent.setData(Uri.parse(getResources().getString(R.string.url_more_apps_nook)));
				}
				startActivity(intent);
			}
			else if( v == shareAppButton ) {
				if( getApp().prefs.getString(Ut.reportingVerbosities, "").contains("07")) {
					String mess="sub menu share app button clicked";
					getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
				}
				showSharePopup();
			}
			else if( v == contactDevButton ) {
				if( getApp().prefs.getString(Ut.reportingVerbosities, "").contains("07")) {
					String mess="sub menu contact dev button clicked";
					getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
				}
				showContactPopup();
			}
			
			
			else if( v == bRateNow ) {
				if( getApp().prefs.getString(Ut.reportingVerbosities, "").contains("08")) {
					String mess="rate options rate now clicked";
					getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
				}
				intent = new Intent(Intent.ACTION_VIEW);
				String mode=getResources().getString(R.string.mode_market);
				// In "gplay" mode, paid builds open the store details page built from the
				// `gplay_key` resource, and free builds use the `url_rate_gplay` resource.
				if( mode.equals("gplay") ) {
					if(getApp().prefs.getBoolean(Ut.isPaidVersion, false)) {
						intent.setData(Uri.parse("market://details?id="+getResources().getString(R.string.gplay_key)));
					} else {
						intent.setData(Uri.parse(getResources().getString(R.string.url_rate_gplay)));
					}
				} else if( mode.equals("amazon") ) {
					intent.setData(Uri.parse(getResources().getString(R.string.url_rate_amazon)));
				}else if( mode.equals("nook") ) {
					// The "nook" build uses that store's own intent action and passes the
					// product's EAN as an extra rather than setting a URI.
					intent.setAction("com.bn.sdk.shop.details");
					intent.putExtra("product_details_ean", getResources().getString(R.string.nook_ean));
				}
				startActivity(intent);			
				// "Rate now" stores a `lastTimeBugged` value 259,200,000 ms (three days) ahead of
				// now, while "later" stores the current time. `Ut.bugForRating` reads this value
				// when deciding whether to prompt again.
				getApp().prefs.edit().putLong("lastTimeBugged", System.currentTimeMillis()+
						259200000L).commit();
				rateMenu.dismiss();
			}
			
			else if( v == bRateLater ) {
				if( getApp().prefs.getString(Ut.reportingVerbosities, "").contains("08")) {
					String mess="rate options rate later clicked";
					getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
				}
				getApp().prefs.edit().putLong("lastTimeBugged", System.currentTimeMillis()).commit();
				rateMenu.dismiss();
			}
			else if( v == bRateNever ) {
				if( getApp().prefs.getString(Ut.reportingVerbosities, "").contains("08")) {
					String mess="rate options rate never clicked";
					getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
				}
				// "Never" sets `leaveAlone2` to true instead of changing the timestamp.
				getApp().prefs.edit().putBoolean("leaveAlone2", true).commit();
				rateMenu.dismiss();
			}
			
			else if( v==shareEmailButton ) {
				if( getApp().prefs.getString(Ut.reportingVerbosities, "").contains("09")) {
					String mess="share by email clicked";
					getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
				}
				// Builds an HTML body from the draft text. When there is a draft, a "download
				// from" heading follows it.
				StringBuilder sb= new StringBuilder();
				sb.append(shareEditText.getText().toString());
				if(shareEditText.getText().toString().length()>0) sb.append("<br><br>download from:<br>");
				String s=getApp().prefs.getString("shareUrls","");
				if(s.length()>0) {
					// Each line of the `shareUrls` preference is expected as "name::url". Comment
					// lines starting with '#' and lines of 5 characters or fewer are skipped. For
					// example, "Store::target" becomes `<a href="target">Store</a>`. A line
					// without "::" throws on index 1 and is dropped by the empty catch.
					String []sa=s.split("\n");
					for (int i = 0; i < sa.length; i++) {
						String line=sa[i];
						line=line.trim();
						if( line.startsWith("#")) continue;
						if( line.length()<=5) continue;
						try {
							sb.append("<a href=\""+line.split("::")[1]+"\">"+line.split("::")[0]+"</a><br>\n");
						}catch(Exception e) {								
						}
					}
				}
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/html");
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
						"Check out the app '"+getResources().getString(R.string.app_name)+"'");
				// The body is converted with `Html.fromHtml` so the links reach mail apps as
				// styled text.
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("<p>"+sb.toString()+"</p>") );
				startActivity(Intent.createChooser(sharingIntent, "share using"));
			} else if( v==shareNowButton ) {
				if( getApp().prefs.getString(Ut.reportingVerbosities, "").contains("09")) {
					String mess="share by text clicked";
					getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
				}
				// Plain-text version of the share. The same `shareUrls` lines become "name : url".
				// Here only lines of 1 character or fewer are skipped.
				StringBuilder sb= new StringBuilder();
				sb.append(shareEditText.getText().toString());
				if(shareEditText.getText().toString().length()>0) sb.append("\n\ndownload from:\n");
				String s=getApp().prefs.getString("shareUrls","");
				if(s.length()>0) {
					String []sa=s.split("\n");
					for (int i = 0; i < sa.length; i++) {
						String line=sa[i];
						line=line.trim();
						if( line.startsWith("#")) continue;
						if( line.length()<=1) continue;
						try {
							sb.append(line.split("::")[0]+" : "+line.split("::")[1]+"\n");
						}catch(Exception e) {								
						}
					}
				}
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString() );
				startActivity(Intent.createChooser(sharingIntent, "share using"));

			} else if( v==shareClear ) shareEditText.setText("");
		
			else if( v==contactEmailButton ) {
				// The draft goes out through a chooser, with the app name and a store tag in the
				// subject line.
				String s=contactEditText.getText().toString();
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, ""+s);
				
				String marketMode=getResources().getString(R.string.mode_market);
				// The tag defaults to "(Gp)" and becomes "(Nk)" for "nook" or "(Am)" for "amazon".
				String store="(Gp)";
				if( marketMode.equals("nook") ) {
					store="(Nk)";
				} else if( marketMode.equals("amazon") ) {
					store="(Am)";
				}
				
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name)+" "+store);			
				startActivity(Intent.createChooser(sharingIntent, "share using"));
			} else if( v==contactClearButton ) contactEditText.setText("");
			
			else if( v == buyFullButton ) {
				// The market page opens only for builds that are neither paid nor gift; otherwise
				// a toast says the full version is already owned.
				if( !getApp().prefs.getBoolean(Ut.isPaidVersion, false) &&
					 !getApp().prefs.getBoolean(Ut.isGiftVersion, false)) {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id="+getResources().getString(R.string.gplay_key)));
					startActivity(intent);	
				} else Ut.showToast(this,"You already have the full version");
			}
		}
	
	}

	/**
	 * The application object holds the shared preferences, the managers and the database used
	 * throughout this class.
	 */
	private MyApp getApp( ) {
		return (MyApp) getApplication();
	}
	/**
	 * A stored `lastGameScore` of -1 means no game has been recorded, so no ranking request is
	 * made.
	 */
	public void updateRankings() {
		float lastGameScore=getApp().prefs.getFloat("lastGameScore", -1);
		if(lastGameScore!=-1) {
			getApp().getScoreMan().getRankingForScore(lastGameScore);
		}
	}
	    

	/**
	 * Fills the five score labels from preferences. Each label starts empty, and a value of -1
	 * leaves it blank, so nothing stale is shown from an earlier call.
	 */
	private void updateScoreLabels() {
		scoreView1.setText("");
		scoreView2.setText("");
		scoreView3.setText("");
		scoreView4.setText("");
		scoreView5.setText("");
		float lastGameScore=getApp().prefs.getFloat("lastGameScore", -1);
		float lastGamePercCorr=getApp().prefs.getFloat("lastGamePercCorr", -1);
		int lastGameRank=getApp().prefs.getInt("lastGameRank", -1);
		int lastGameAllTimeRank=lastGameRank;
		int bestRankForAllTime=getApp().prefs.getInt("bestRankForAllTime", -1);		
		int bestRankForToday=getApp().prefs.getInt("bestRankForToday", -1);
		// A lower rank is better. For example, a last rank of 12 against a stored best of 30
		// replaces the best with 12. The first recorded rank always becomes the best.
		if(lastGameAllTimeRank!=-1 && (lastGameAllTimeRank<bestRankForAllTime||bestRankForAllTime==-1)) {
			bestRankForAllTime=lastGameAllTimeRank;
			getApp().prefs.edit().putInt("bestRankForAllTime", bestRankForAllTime).commit();
		}
		if( lastGameScore!=-1) {
			NumberFormat nf=NumberFormat.getInstance();
			// At most one decimal place is shown; for example, 87.25 is shown as 87.2 or 87.3
			// depending on the format's rounding.
			nf.setMaximumFractionDigits(1);
			
			String ss=nf.format(getApp().prefs.getFloat("lastGameScore", -1));
			scoreView1.setText("Score of last game : "+ss);
		}
		if( lastGamePercCorr!=-1) {
			NumberFormat nf=NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);
			
			String ss=nf.format(getApp().prefs.getFloat("lastGamePercCorr", -1));
			scoreView2.setText("Correct last game : "+ss+" %");
		}
		if( lastGameAllTimeRank!=-1) {
			scoreView3.setText("All time rank of last game : "+lastGameAllTimeRank);
		}
		if( bestRankForAllTime!=-1) {
			scoreView4.setText("All time rank of best game : "+bestRankForAllTime);
		}
		if( bestRankForToday!=-1) {
			// Today's best is reported as "NA" once more than 24 hours (86,400,000 ms) have passed
			// since the last completed game.
			if(System.currentTimeMillis()>getApp().prefs.getLong(Ut.timeOfLastGameCompletion, 0)+24*60*60*1000) {
				scoreView5.setText("Best rank for today : NA");
			} else scoreView5.setText("Best rank for today : "+bestRankForToday);
		}
		
        int orientation=getResources().getConfiguration().orientation;
        
        
        int scoreTextViewW=0;
        if( orientation==Configuration.ORIENTATION_LANDSCAPE) {
        	// Landscape gives the labels 48.2% of the width, and portrait gives them the full
        	// width.
        	scoreTextViewW = (int) (width*0.482);
        	if( getApp().prefs.getBoolean(Ut.isPaidVersion, false)==false &&
        		getApp().prefs.getBoolean(Ut.isGiftVersion, false)==false	) {
        	}
        } else {
        	scoreTextViewW = width;
        	if( getApp().prefs.getBoolean(Ut.isPaidVersion, false)==false &&
        		getApp().prefs.getBoolean(Ut.isGiftVersion, false)==false	) {
        	}
        }
        
        
        // All five labels share the smallest fitted size. The box height of 5000 is generous, so
        // the available width usually decides the result. Labels left empty are measured as empty
        // strings.
        float max_manual_ts=10000;
        float ts;
		for (TextView scoreTv : scoreTextViews) {
			String text=scoreTv.getText().toString();
			ts=Ut.scaleTextSingleLine(this, text, scoreTextViewW,5000, 4f,
					max_manual_ts,0.95f,0.66f,.001953125f , 0, debug);
			max_manual_ts=Math.min(ts, max_manual_ts);
		}
		for (TextView scoreTv : scoreTextViews) {
			scoreTv.setTextSize(max_manual_ts);
		}
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		if( shareEditText!=null&&s==shareEditText.getEditableText()) getApp().prefs.edit().putString("shareText", s.toString()).commit();
		else if( contactEditText!=null&&s==contactEditText.getEditableText()) getApp().prefs.edit().putString("contactText", s.toString()).commit();
		else if( unlockEditText!=null&&s==unlockEditText.getEditableText()) {
			Log.v("wtf", "unlock code changed");
			// The unlock code is saved exactly as typed; this method does not validate it.
			getApp().prefs.edit().putString("unlockCode", s.toString()).commit();
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {	
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}


	/**
	 * The exit ad uses the same gap and version checks as in `onCreate`, but the final test is
	 * `Ut.showAppBrain("close", ...)` instead of a random draw.
	 */
	@Override
	public void onBackPressed() {
		if( (System.currentTimeMillis()-getApp().prefs.getLong(Ut.timeOfAppbrainLastShow, 0))>
	    	 getApp().prefs.getInt(Ut.min_time_between_appbrain_show, 5000)
	    	 && getApp().prefs.getBoolean(Ut.isPaidVersion, false)==false
	    	&& getApp().prefs.getBoolean(Ut.isGiftVersion, false)==false
	    	&& Ut.showAppBrain("close", getApp())) {
	    	getApp().prefs.edit().putLong("timeOfAppbrainLastShow", System.currentTimeMillis()).commit();
	    	AppBrain.getAds().showInterstitial(this);
	    }
		super.onBackPressed();
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long click so `onClick` does not fire for the same press.
		// Only the two handled buttons return true.
		boolean handled=true;
		if( v==viewScoresButton) {
			// push the installed-apps update time far into the past
			getApp().prefs.edit().putLong("timeOfInstalledAppsUpdate", System.currentTimeMillis()/2).commit();
		} else if( v==buyFullButton) {
			
			 // Long-pressing the buy button opens a dialog whose field is pre-filled with the
			 // saved unlock code. Each keystroke is stored through `afterTextChanged`; the dialog
			 // itself has no buttons.
			 AlertDialog.Builder alert = new AlertDialog.Builder(this);
			 alert.setMessage("Enter the code and return to menu.  Please note that you only have 3 attempts.");
			 unlockEditText = new EditText(this);
			 unlockEditText.setText(getApp().prefs.getString("unlockCode", ""));
			 alert.setView(unlockEditText);

			 unlockEditText.addTextChangedListener(this);

			 alert.show();
		} else handled=false;
		
		return handled;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Saves every progress step as the new difficulty and mirrors it in the label as a
		// percentage. This includes changes made by code, as in `showGameLenPopup`.
		if( seekBar==diffSeekBar) {
			getApp().prefs.edit().putInt("difficulty", progress).commit();
			diffText.setText(progress+"%");
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	
   	
}
