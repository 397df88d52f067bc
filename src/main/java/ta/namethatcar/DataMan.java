/*
 * Shows free internal and SD Card space and image counts, and lets the user start or stop a bulk
 * image download, toggle automatic downloads, delete images, and move images between internal
 * memory and the SD Card. A background UpdateSettingsTimer thread polls free space and per-storage
 * image counts every 200 ms into this activity's fields, then posts an "update" message to the
 * handler, which redraws the labels on the UI thread. Starting a download goes through a yes/no
 * prompt whose answer comes back to the same handler as a "startDownloading" message. Every action
 * control except the stop button stays locked until its info button has been pressed once, which
 * sets a preference flag. Moves run on worker threads, one at a time, guarded by the static moving
 * flag.
 */
package ta.namethatcar;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/***
 * lets the user manage quiz images stored on internal memory and the SD card
 *
 */
public class DataMan extends Activity implements View.OnClickListener {
	TextView textViewFreeInternal;
	TextView textViewFreeExternal;
	TextView textViewImagesInternal;
	TextView textViewImagesExternal;
	TextView textViewImagesAssets;
	TextView textViewTotalImagesOnDevice;
	TextView textViewTotalImagesOnServer;
	Button buttonMoveImagesToSDCard;
	ImageButton buttonMoveImagesToSDCardInfo;
	Button buttonMoveImagesFromSDCard;
	ImageButton buttonMoveImagesFromSDCardInfo;
	Button buttonDeleteExternalImages;
	ImageButton buttonDeleteExternalInfo;
	Button buttonDeleteInternalImages;
	ImageButton buttonDeleteInternalInfo;
	Button buttonStartDownloadImages;
	Button buttonStopDownloadImages;
	ImageButton buttonDownloadInfo;
	CheckBox checkBoxEnableImageDownloads;
	ImageButton buttonEnableImageDownloadInfo;
	
	/**
	 * Written by the timer thread and read by updateSpaceAndImages on the UI thread after each
	 * "update" message; they stay 0 until the first poll completes.
	 */
	float freeInternalMem;
	float freeExternalMem;
	int numImagesOnInternalMemory;
	int numImagesOnExternalMemory;
	
	/**
	 * timer is created in onCreate, paused and resumed with the activity, and shut down in
	 * onDestroy; bid is set only when a confirmed download actually starts.
	 */
	UpdateSettingsTimer timer;
	BulkImageDownloader bid;
	// one move at a time, for as long as the app runs
	static final AtomicBoolean moving = new AtomicBoolean();
	

	/**
	 * Re-inflating the layout replaces every view, so initializeUI must run again to rebind the
	 * view fields and listeners. It also re-runs the storage popup logic, which is still limited
	 * by the one-minute timestamp.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.data_man);
		initializeUI();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_man);				
		// The polling thread starts before initializeUI, so the first updateSpaceAndImages call
		// usually shows zeros until the first "update" message arrives.
		timer = new UpdateSettingsTimer(handler);
		Thread th = new Thread(timer);
		th.start();
		initializeUI();
			
	}

	


	public void initializeUI() {
		textViewFreeInternal = (TextView)findViewById(R.id.dataManTextViewFreeSpaceInternal);
		textViewFreeExternal = (TextView)findViewById(R.id.dataManTextViewFreeSpaceExternal);
		textViewImagesInternal = (TextView)findViewById(R.id.dataManTextViewImagesInternal);
		textViewImagesExternal = (TextView)findViewById(R.id.dataManTextViewImagesExternal);
		textViewTotalImagesOnDevice = (TextView)findViewById(R.id.dataManTotalImagesOnDevice);
		textViewTotalImagesOnServer = (TextView)findViewById(R.id.dataManTotalImagesOnServer);
		
		buttonStartDownloadImages = (Button)findViewById(R.id.dataManStartDownload);
		buttonStartDownloadImages.setOnClickListener(this);
		buttonStopDownloadImages = (Button)findViewById(R.id.dataManStopDownload);
		buttonStopDownloadImages.setOnClickListener(this);
		buttonDownloadInfo = (ImageButton)findViewById(R.id.dataManDownloadInfoButton);
		buttonDownloadInfo.setOnClickListener(this);
		checkBoxEnableImageDownloads = (CheckBox)findViewById(R.id.dataManCheckBoxEnableDownloadImages);
		checkBoxEnableImageDownloads.setOnClickListener(this);
		// The preference defaults to true, so the box is checked unless downloads were explicitly
		// disabled; when false, the layout's own initial state is left unchanged.
		if(getApp().prefs.getBoolean("downloadImagesEnabled", true))
			checkBoxEnableImageDownloads.setChecked(true);
		buttonEnableImageDownloadInfo = (ImageButton)findViewById(R.id.dataManEnableDownloadImagesInfo);
		buttonEnableImageDownloadInfo.setOnClickListener(this);
		
		// When the mode_market string resource is "nook", the automatic-download toggle and its
		// info button are hidden.
		if(getResources().getString(R.string.mode_market).equals("nook")) {
			buttonEnableImageDownloadInfo.setVisibility(View.GONE);
			checkBoxEnableImageDownloads.setVisibility(View.GONE);
		}
		
		buttonMoveImagesToSDCard = (Button)findViewById(R.id.buttonDataManMoveFromInternalToExternal);
		buttonMoveImagesToSDCard.setOnClickListener(this);
		buttonMoveImagesToSDCardInfo = (ImageButton)findViewById(R.id.dataManMoveFromInternalToExternalInfoButton);
		buttonMoveImagesToSDCardInfo.setOnClickListener(this);
		buttonMoveImagesFromSDCard = (Button)findViewById(R.id.buttonDataManMoveFromExternalToInternal);
		buttonMoveImagesFromSDCard.setOnClickListener(this);
		buttonMoveImagesFromSDCardInfo = (ImageButton)findViewById(R.id.dataManMoveFromExternalToInternalInfoButton);
		buttonMoveImagesFromSDCardInfo.setOnClickListener(this);
		buttonDeleteExternalImages = (Button)findViewById(R.id.dataManDeleteExternalFiles);
		buttonDeleteExternalImages.setOnClickListener(this);
		buttonDeleteExternalInfo = (ImageButton)findViewById(R.id.dataManDeleteSDCardInfoButton);
		buttonDeleteExternalInfo.setOnClickListener(this);
		buttonDeleteInternalImages = (Button)findViewById(R.id.dataManDeleteInternalFiles);
		buttonDeleteInternalImages.setOnClickListener(this);
		buttonDeleteInternalInfo = (ImageButton)findViewById(R.id.dataManDeleteInternalInfoButton);
		buttonDeleteInternalInfo.setOnClickListener(this);

		textViewImagesAssets = (TextView)findViewById(R.id.dataManTextViewPermImages);
		// Read once per layout inflation; the timer does not refresh this count.
		textViewImagesAssets.setText("# permanent images " + getApp().prefs.getInt("numImagesInAssets", 0));
		
		updateSpaceAndImages();
		
		// occasionally show storage info, at most once a minute and a limited number of times
		if(getApp().prefs.getBoolean("hasSD", false)) {
			// qewq1 counts how often the SD popup has been shown. The first visit always
			// qualifies; after that, there is a 25% chance per visit while the count is below 5.
			// For example, at count 2 a roll below 0.25 shows the popup and stores 3; at count 5
			// it never shows again.
			int viewCount = getApp().prefs.getInt("qewq1", 0);
			boolean doShow = false;
			if(viewCount==0)
				doShow=true;
			else if(viewCount<5&&Math.random()<0.25)
				doShow=true;
			if(doShow) {
				// Both branches share this timestamp, and the counter only advances when the popup
				// is actually shown. For example, a popup shown 59,999 ms ago blocks the next one
				// and leaves the count unchanged.
				if(getApp().prefs.getLong("timeLastShownStoragePopup", 0) + 60000 < System.currentTimeMillis()) {
					getApp().prefs.edit().putLong("timeLastShownStoragePopup", System.currentTimeMillis()).commit();
					getApp().prefs.edit().putInt("qewq1", viewCount+1).commit();
					String mess = "Please note that this app stores images on your SD Card.  An app cannot delete it's files on the SD card after it has been uninstalled.  You may wish to use the 'delete some images on SD Card' function before you uninstall this app.  This message will periodically display 5 times.";
					Ut.showNotification("", mess, this);
				}
			}
		}					
		else {
			// Without an SD Card, a separate counter, qewq2, is used with a cap of 3 showings.
			int viewCount = getApp().prefs.getInt("qewq2", 0);
			boolean doShow = false;
			if(viewCount==0)
				doShow=true;
			else if(viewCount<3&&Math.random()<0.25)
				doShow=true;
			if(doShow) {
				if(getApp().prefs.getLong("timeLastShownStoragePopup", 0) + 60000 < System.currentTimeMillis()) {
					getApp().prefs.edit().putLong("timeLastShownStoragePopup", System.currentTimeMillis()).commit();
					getApp().prefs.edit().putInt("qewq2", viewCount+1).commit();
					String mess = "It looks like this device does not have an SD Card.  If you add an SD Card at a later time, this page will allow you to easily transfer quiz images from internal memory to the SD Card.  This message will periodically display 3 times.";
					Ut.showNotification("", mess, this);
				}
			}
		}
		
		
	}



	/**
	 * Touches views, so it must run on the UI thread; it is called from initializeUI and from the
	 * handler. The NumberFormat uses the default locale and rounds to two decimals, so 1234.567 MB
	 * shows as "1,234.57" in an English locale.
	 */
	void updateSpaceAndImages() {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		textViewFreeInternal.setText("Free internal space " + nf.format(freeInternalMem) + " MB");
		textViewImagesInternal.setText("# images on internal memory " + numImagesOnInternalMemory);
		textViewImagesExternal.setText("# images on SD Card " + numImagesOnExternalMemory);
		// The device and server totals are queried from imageMan directly on the UI thread on each
		// call, while the internal and SD counts come from the timer's cached fields.
		textViewTotalImagesOnDevice.setText("# images on device " + getApp().getdb().imageMan.getTotalImagesOnDevice());
		textViewTotalImagesOnServer.setText("# images on server " + getApp().getdb().imageMan.getTotalImagesOnServer());
		
		// hasSD controls both the SD space label and whether the three SD-related rows are
		// visible; it is re-checked on every update.
		if(getApp().prefs.getBoolean("hasSD", false)) {
			textViewFreeExternal.setText("Free SD Card space  " + nf.format(freeExternalMem) + " MB");
			findViewById(R.id.llDataManDeleteExternal).setVisibility(View.VISIBLE);
			findViewById(R.id.llDataManMoveFromExternalToInternal).setVisibility(View.VISIBLE);
			findViewById(R.id.llDataManMoveFromInternalToExternal).setVisibility(View.VISIBLE);
		}
		else {
			textViewFreeExternal.setText("Free SD Card space  N/A");
			findViewById(R.id.llDataManDeleteExternal).setVisibility(View.GONE);
			findViewById(R.id.llDataManMoveFromExternalToInternal).setVisibility(View.GONE);
			findViewById(R.id.llDataManMoveFromInternalToExternal).setVisibility(View.GONE);
		}
		
	}



	/**
	 * Created during activity construction on the main thread, so its messages are handled on the
	 * main looper, where view updates are allowed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every sender in this class posts a String in msg.obj.
			String mess = (String)msg.obj;		
			if(mess.equalsIgnoreCase("update")) {
				updateSpaceAndImages();
			}
			else if(mess.equalsIgnoreCase("gotMoreImages")) {
				// nothing to do here
			}
			else if(mess.startsWith("startDownloading")) {	
				// Only an answer containing "_yes" starts a download; any other reply to the
				// "startDownloading" prompt is ignored.
				if(mess.contains("_yes")) {
					// Shuts down any running downloader before bid is replaced, so only the newest
					// downloader is still referenced and can be stopped.
					stopDownloading();
					TreeSet<String> includes = getApp().getdb().userData.getCopyOfIncludes();
					TreeSet<String> excludes = getApp().getdb().userData.getCopyOfExcludes();
					List<UniqueItem> items = getApp().getdb().uniqueItems.getItemsMatchingCriteria(includes, excludes).first;
					// The download cap is 50 images, or 200 for paid or gift versions; the thread
					// count below follows the same rule, 2 or 4.
					int numToGet = 50;
					if(getApp().prefs.getBoolean(Ut.isPaidVersion, false) || getApp().prefs.getBoolean(Ut.isGiftVersion, false))
						numToGet=200;
					List<String> imagesToDownload = getApp().getdb().imageMan.getImagesToDownloadForItems(items, numToGet);
					// With nothing to fetch, no new downloader is created, and bid still refers to
					// the one just shut down.
					if(imagesToDownload.size() == 0) {
						Ut.showToast(getBaseContext(), "There are no more images to download.  You have them all.");
					}
					else {
						int numThreads = 2;
						if(getApp().prefs.getBoolean(Ut.isPaidVersion, false) || getApp().prefs.getBoolean(Ut.isGiftVersion, false))
							numThreads=4;
						bid = new BulkImageDownloader(getApp(), imagesToDownload, numThreads, handler);
						bid.start();
					}
				}
			}
			else if(mess.startsWith("noImages")) {
				Ut.showToast(getBaseContext(), "No images to download");
			}
		}
		
		
	};

	@Override
	public void onClick(View v) {
		// The prompt returns the user's answer to the handler tagged "startDownloading".
		if(v==buttonStartDownloadImages) {
			if(!getApp().prefs.getBoolean("hasReadDownloadInfo", false))
				Ut.showNotification("", "Please read the info first.", this);
			else {
				String message = "Start download?";
				Ut.showBooleanAlertPrompt(message, this, handler, "startDownloading");			
			}
		}	
		else if(v==buttonStopDownloadImages) {
			stopDownloading();
		}
		else if(v == buttonDownloadInfo) {
			// Pressing this sets the flag that unlocks the start button; the count shown matches
			// the numToGet rule in the handler.
			int numToGet = 50;
			if(getApp().prefs.getBoolean(Ut.isPaidVersion, false) || getApp().prefs.getBoolean(Ut.isGiftVersion, false))
				numToGet=200;
			String message = "This will attempt to download " + numToGet + " images in the background while the app is open.";
			Ut.showNotification("", message, this);
			getApp().prefs.edit().putBoolean("hasReadDownloadInfo", true).commit();
		}
		else if(v == buttonDeleteExternalImages) {
			if(!getApp().prefs.getBoolean("hasReadDeleteExternalInfo", false))
				Ut.showNotification("", "Please read the info first.", this);
			else {
				// Deletion runs off the UI thread. The new counts appear through the timer's next
				// poll, within about 200 ms.
				Thread th = new Thread(new Runnable() {
					public void run() {
						getApp().getdb().imageMan.deleteExternalImages();
					}
				});
				th.start();
			}
		}
		else if(v == buttonDeleteExternalInfo) {
			String message = "Please only use this if you are uninstalling the app or if you really need to free some space.  Using this without needing to will waste your bandwidth and mine.  Each click will delete between 10% and 30% of the images on the SD Card.";
			Ut.showNotification("", message, this);
			getApp().prefs.edit().putBoolean("hasReadDeleteExternalInfo", true).commit();
		}
		else if(v == checkBoxEnableImageDownloads) {
			// A click has already flipped the box by the time this runs, so the code re-sets it
			// from the preference. If the info has not been read, the box reverts; otherwise the
			// preference is inverted and the box follows it. For example, a stored true becomes
			// false and the box is unchecked.
			if(!getApp().prefs.getBoolean("hasReadEnableImageDownloadInfo", false)) {
				Ut.showNotification("", "Please read the info first.", this);
				if(getApp().prefs.getBoolean("downloadImagesEnabled", true))
					checkBoxEnableImageDownloads.setChecked(true);
				else
					checkBoxEnableImageDownloads.setChecked(false);
			}
			else {			
				if(getApp().prefs.getBoolean("downloadImagesEnabled", true)) {
					checkBoxEnableImageDownloads.setChecked(false);
					getApp().prefs.edit().putBoolean("downloadImagesEnabled", false).commit();
				}
				else {
					checkBoxEnableImageDownloads.setChecked(true);
					getApp().prefs.edit().putBoolean("downloadImagesEnabled", true).commit();
				}
			}
			// The toggle is reported only when the verbosity string contains "11".
			if(getApp().prefs.getString(Ut.reportingVerbosities, "").contains("11")) {
				String mess = "toggled image downloads enabled to " + getApp().prefs.getBoolean("downloadImagesEnabled", true);	
				getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
			}
		}
		else if(v == buttonEnableImageDownloadInfo) {
			// The info text claims 30 images per MB, or 12 when the stored width is at least 600.
			int numImages = 30;
			if(getApp().prefs.getInt("width", 0)>=600)
				numImages=12;
			String message = "If you are not on WIFI and are concerned about reaching the limit for your data plan, you may want to disable this.  By default, more images are downloaded when you play if you don't have enough to finish the game without seeing the same item twice.  FYI, " + numImages + " images costs roughly 1MB of data";
			Ut.showNotification("", message, this);
			getApp().prefs.edit().putBoolean("hasReadEnableImageDownloadInfo", true).commit();
		}
		else if(v == buttonDeleteInternalImages) {
			if(!getApp().prefs.getBoolean("hasReadDeleteInternalInfo", false))
				Ut.showNotification("", "Please read the info first.", this);
			else {
				Thread th = new Thread(new Runnable() {
					public void run() {
						getApp().getdb().imageMan.deleteInternalImages();
					}
				});
				th.start();
			}
		}
		else if(v == buttonDeleteInternalInfo) {
			String message = "Please only use this if you are uninstalling the app or if you really need to free some space.  Using this without needing to will waste your bandwidth and mine.  Each click will delete between 10% and 30% of the images in internal memory.";
			Ut.showNotification("", message, this);
			getApp().prefs.edit().putBoolean("hasReadDeleteInternalInfo", true).commit();
		}
		
		// button moves images from internal memory to external
		else if(v == buttonMoveImagesToSDCard) {
			if(!getApp().prefs.getBoolean("hasReadMoveImagesToSDCardInfo", false))
				Ut.showNotification("", "Please read the info first.", this);
			else {
				// Requires at least minExternalFreeMegs, default 10. For example, 9.5 MB free is
				// refused with a notification.
				float mb = Ut.getExternalAvailableSpaceInMB();
				int minSize = getApp().prefs.getInt(Ut.minExternalFreeMegs, 10);
				if(mb < minSize)
					Ut.showNotification("", "SD Card is either too full or is not present", this);
				else {
					// compareAndSet claims the static flag atomically, so a second press, even
					// from another DataMan instance, gets the toast instead of a second mover. The
					// worker clears the flag after its loop.
					if(moving.compareAndSet(false, true)) {
						Thread th = new Thread(new Runnable() {
							public void run() {
								// Makes 20 moveToSdCard calls with a 10 ms pause between them; how
								// much each call moves is decided inside imageMan.
								for(int i=0; i<20; i++) {
									getApp().getdb().imageMan.moveToSdCard();
									try {Thread.sleep(10);} catch (InterruptedException e) {e.printStackTrace();}
								}
								moving.set(false);
							}
						});
						th.start();
					}
					else
						Ut.showToast(this, "already busy moving files");
				}
			}			
		}
		else if(v == buttonMoveImagesToSDCardInfo) {
			String message = "By default, images are saved on the SD Card in the 'nameThat' folder.  If there is no SD Card present or the SD Card is running low on space, images will be saved to internal memory if the free space is not too low.";
			Ut.showNotification("", message, this);
			getApp().prefs.edit().putBoolean("hasReadMoveImagesToSDCardInfo", true).commit();
		}
		else if(v == buttonMoveImagesFromSDCard) {
			if(!getApp().prefs.getBoolean("hasReadMoveImagesFromSDCardInfo", false))
				Ut.showNotification("", "Please read the info first.", this);
			else {
				// The reverse move checks internal free space against minInternalFreeMegs, default
				// 10.
				float mb = Ut.getInternalAvailableSpaceInMB();
				int minSize = getApp().prefs.getInt(Ut.minInternalFreeMegs, 10);
				if(mb < minSize)
					Ut.showNotification("", "Internal memory is too full.", this);
				else {
					if(moving.compareAndSet(false, true)) {
						Thread th = new Thread(new Runnable() {
							public void run() {
								for(int i=0; i<20; i++) {
									getApp().getdb().imageMan.moveFromSdCard();
									try {Thread.sleep(10);} catch (InterruptedException e) {e.printStackTrace();}
								}
								moving.set(false);
							}
						});
						th.start();
					}
					else
						Ut.showToast(this, "already busy moving files");
				}
			}			
		}
		else if(v == buttonMoveImagesFromSDCardInfo) {
			String message = "I really don't know why anyone would want to use this, maybe your swapping SD Cards, but here it is.";
			Ut.showNotification("", message, this);
			getApp().prefs.edit().putBoolean("hasReadMoveImagesFromSDCardInfo", true).commit();
		}
	}
	
	/**
	 * Resumes the existing poller, or starts a new one if timer is null, and reports the resume
	 * when the verbosity string contains "05".
	 */
	protected void onResume() {
		getApp().unPause();
		super.onResume();
		getApp().getAdMan(this).setNewParent(this);
		getApp().currentActivity = "settings";
		if(timer!=null)
			timer.unPause();
		else {
			timer = new UpdateSettingsTimer(handler);
			Thread th = new Thread(timer);
			th.start();
		}
		
		if(getApp().prefs.getString(Ut.reportingVerbosities, "").contains("05")) {
			String mess = "dataMan onResume()";
			getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
		}		
	}
	
	 /**
	  * Pausing stops the polling work, but the timer thread keeps waking every 200 ms.
	  */
	 protected void onPause() {
		 super.onPause();
		 getApp().pause();
		 if(timer!=null)
			 timer.pause();
	 }	
	
	 /**
	  * shutdown only sets a flag; the loop exits at its next check, after finishing any poll or
	  * sleep in progress.
	  */
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 timer.shutdown();
	 }
	
	 private MyApp getApp() {
		 return((MyApp)getApplication());
	 }
	 
	 final class UpdateSettingsTimer implements Runnable {
		 private volatile boolean done = false;
		 private volatile boolean paused = false;
		 Handler mHandler;
		 
		 public UpdateSettingsTimer(Handler h) {
			 mHandler = h;
		 }
		 
		 public void pause() {
			 paused = true;
		 }
		 
		 public void unPause() {
			 paused = false;
		 }
		 
		 public void shutdown() {
			 done = true;
		 }
		 
		 /**
		  * While not done, each pass polls and posts one "update" unless paused, then sleeps 200
		  * ms whether paused or not, giving about five refreshes per second. Because run is
		  * synchronized on the timer, two runs of the same timer cannot overlap.
		  */
		 public synchronized void run() {
			 while(!(done)) {
				 if(paused==true){
				 }
				 else {
					 freeInternalMem = Ut.getInternalAvailableSpaceInMB();
					 freeExternalMem = Ut.getExternalAvailableSpaceInMB();
					 numImagesOnInternalMemory = getApp().getdb().imageMan.getNumInternalImages();
					 numImagesOnExternalMemory = getApp().getdb().imageMan.getNumExternalImages();
					 Message msg = mHandler.obtainMessage();
					 msg.obj = "update";
					 mHandler.sendMessage(msg);
				 }
				 try{Thread.sleep(200);}catch(InterruptedException e){e.printStackTrace();}
			 }
		 }
	 }
	 
	 /**
	  * Does nothing if no download has been started in this activity.
	  */
	 void stopDownloading() {
		 if(bid!=null)
			 bid.shutdown();
	 }
}
