/*
 * Rotates a banner ad among several ad networks, keeps at most one network's view alive, and
 * pauses ads ("sleeping") once a click is judged valid. `refresh` throttles requests and calls
 * `getAdView`, which picks a network at random using weights stored in preferences. Each network
 * getter builds its view and then drops every other network through `destroyAllExceptMe`. Network
 * failure callbacks drop all views and call `refresh` again, so a different network can be tried.
 * State is shared through `app.prefs` (weights, click counts, the "sleeping" flag) and with an
 * `AdTimer` thread that talks back through `handler`.
 */
package ta.namethatcar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.Leadbolt.AdController;
import com.Leadbolt.AdWebView;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.millennialmedia.android.MMAdView;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.mopub.mobileads.MoPubView;

/**
 * Acts as the listener for every network it creates, so each SDK reports load, fail and click
 * events back into this one object.
 */
public class AdManAdvSleeper implements AdListener, MobclixAdViewListener, MoPubView.OnAdClickedListener,
		MoPubView.OnAdLoadedListener, MoPubView.OnAdFailedListener, MoPubView.OnAdClosedListener,
		MMAdView.MMAdListener, IMAdListener {

	AdView admobAdView;
	boolean debug = false;
	String tag = "wtf";
	/**
	 * Counts loop passes in the most recent `getAdView` call; it is reset to zero at the start of
	 * each call.
	 */
	int c = 0;

	/**
	 * Times in epoch milliseconds when each network's view was last created; they are compared
	 * against `minRequestDelay` to throttle that network.
	 */
	long timeOfLastAdmobRequest = 0;
	long timeOfLastMobclixRequest = 0;
	long timeOfLastMopubRequest = 0;
	long timeOfLastMMRequest = 0;
	long timeOfLastInMobiRequest = 0;
	/**
	 * A network is not requested again until 20000 ms (20 s) after its last request.
	 */
	int minRequestDelay = 20000;

	MobclixAdView mobclixAdView;
	MoPubView mopubAdView;
	MMAdView mmAdView;
	IMAdView inmobiAdView;

	AdController leadboltAdController;
	AdWebView leadboltAdView;

	Activity act;
	MyApp app;

	/**
	 * Holds the single ad view currently shown; it is emptied whenever ads stop or the network
	 * changes.
	 */
	LinearLayout adHolder;

	AdTimer timer;
	Thread timerThread;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so
	 * construction must happen on a thread with a Looper. Background threads post here so that
	 * view work runs on that thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			String mess = (String) msg.obj;

			// Clears "sleeping" before calling `refresh`, because `refresh` returns at once while
			// that flag is set.
			if (mess.startsWith("setvisibl")) {
				app.prefs.edit().putBoolean("sleeping", false).commit();
				refresh();
				if (debug) Log.v("wtf", "handler setting to visible");
			} else if (mess.startsWith("refr")) {
				// Delayed retries from `refresh` arrive here and are dropped if ads went to sleep
				// in the meantime.
				if (!app.prefs.getBoolean("sleeping", false)) {
					if (debug) Log.v(tag, "rolling ad networks");
					refresh();
				}

			} else if (mess.startsWith("destroyMop")) {
				// Posted 4.5 s after a valid MoPub click so the view is hidden first and destroyed
				// later.
				mopubAdView.destroy();
			}
		}
	};

	/**
	 * The timer thread starts right away and shares `handler` with this object, so timer messages
	 * can arrive before any view exists.
	 */
	public AdManAdvSleeper(Activity activity, MyApp app) {

		this.act = activity;
		this.app = app;

		adHolder = new LinearLayout(act);

		timer = new AdTimer(handler, this, app);
		timerThread = new Thread(timer);
		timerThread.start();
	}

	public void setNewParent(Activity activity) {

		// Paid or gift users get every network view released, not only the ones being swapped out.
		if (app.prefs.getBoolean(Ut.isPaidVersion, false) || app.prefs.getBoolean(Ut.isGiftVersion, false)) {
			destroyAllExceptMe(null);
		}

		if (debug) Log.v("wtf", "adman setnewparent  called");

		this.act = activity;

		// The old holder is emptied first so the current ad view is detached from the previous
		// activity's layout before it is added to a holder built with the new activity.
		adHolder.removeAllViews();
		adHolder = new LinearLayout(act);

		// Only the first non-null view is re-attached; since every getter clears the other
		// networks, at most one is normally non-null.
		try {
			if (admobAdView != null) {
				adHolder.addView(admobAdView);
			} else if (mobclixAdView != null) {
				adHolder.addView(mobclixAdView);
			} else if (mopubAdView != null) {
				adHolder.addView(mopubAdView);
			} else if (mmAdView != null) {
				adHolder.addView(mmAdView);
			} else if (inmobiAdView != null) {
				adHolder.addView(inmobiAdView);
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
			Log.e("wtf", "caught a null pointer in adman 45");
		}
	}

	/**
	 * Either swaps in a fresh ad view now or, while the network is throttled, retries every 2 s
	 * through `handler`.
	 */
	public void refresh() {

		if (debug) {
			Log.v("wtf", "adman refresh called");
			if (mmAdView != null) Log.v("wtf", "mm is not null");
			if (inmobiAdView != null) Log.v("wtf", "inmobi is not null");

		}

		// Paid or gift versions show no ad, but the timer's switch time is still reset so it keeps
		// its schedule.
		if (getApp().prefs.getBoolean(Ut.isPaidVersion, false) || getApp().prefs.getBoolean(Ut.isGiftVersion, false)) {
			if (debug) Log.v("wtf", "in adman, this is paid or trial version");
			try {
				adHolder.removeAllViews();
			} catch (NullPointerException e) {
				Log.e("wtf", "caught a null pointer 11");
			}

			try {
				timer.updateNetworkSwitchTime();
			} catch (NullPointerException e) {
				Log.e("wtf", "caught a null pointer 11");
			}

			return;
		}

		// While sleeping after a valid click, no ad is shown until "setvisibl" arrives.
		if (app.prefs.getBoolean("sleeping", false)) return;

		if (debug) Log.v("wtf", "in adman, this is NOT paid or trial version");

		long ct = System.currentTimeMillis();

		// The defaults here (0.1 Mobclix, 0.9 MoPub) differ from those in `getAdView` (all 0), so
		// weights missing from preferences behave differently in the two methods.
		float admob_perc = app.prefs.getFloat("admob_perc", 0f);
		float mobclix_perc = app.prefs.getFloat("mobclix_perc", .1f);
		float mopub_perc = app.prefs.getFloat("mopub_perc", 0.9f);
		float mm_perc = app.prefs.getFloat("mm_perc", 0.0f);
		float inmobi_perc = app.prefs.getFloat("inmobi_perc", 0.0f);

		boolean shouldWait = true;

		// Only the first network with a positive weight decides the throttle. Example: admob 0 and
		// mobclix 0.1 means the Mobclix time is checked; if Mobclix was requested 5 s ago, 5000 <
		// 20000, so the method waits.
		if (admob_perc > 0.0f) {
			if (timeOfLastAdmobRequest + minRequestDelay < ct) {
				shouldWait = false;
			}
		} else if (mobclix_perc > 0.0f) {
			if (timeOfLastMobclixRequest + minRequestDelay < ct) {
				shouldWait = false;
			}
		} else if (mopub_perc > 0.0f) {
			if (timeOfLastMopubRequest + minRequestDelay < ct) {
				shouldWait = false;
			}
		} else if (mm_perc > 0.0f) {
			if (timeOfLastMMRequest + minRequestDelay < ct) {
				shouldWait = false;
			}
		} else if (inmobi_perc > 0.0f) {
			if (timeOfLastInMobiRequest + minRequestDelay < ct) {
				shouldWait = false;
			}
		}

		// The retry thread sleeps 2000 ms and then posts "refresh", which the handler turns back
		// into `refresh()` unless sleeping.
		if (shouldWait) {
			Thread thr = new Thread() {
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message msg = handler.obtainMessage();
					msg.obj = "refresh";
					handler.sendMessage(msg);
				}
			};
			thr.start();
		} else {
			// The holder is cleared before the new view is added, so only one ad is ever attached.
			adHolder.removeAllViews();
			adHolder.addView(getAdView());
			timer.updateNetworkSwitchTime();
		}

	}

	/**
	 * Pass the view to keep, or null to release all of them. Mobclix is paused and MoPub destroyed
	 * before being dropped; the other networks are only dereferenced.
	 */
	public void destroyAllExceptMe(View v) {

		if (v == null) if (debug) Log.v("wtf",
				"error in ad manager destroyAllExceptMe() called with null");

		// A null field equals a null `v`, so fields that are already empty are skipped harmlessly.
		if (v != admobAdView) {
			admobAdView = null;
		}

		if (v != mobclixAdView) {
			if (mobclixAdView != null) {
				mobclixAdView.pause();
			}
			mobclixAdView = null;
		}

		if (v != mopubAdView) {
			if (mopubAdView != null) {
				mopubAdView.destroy();
			}
			mopubAdView = null;
		}

		if (v != mmAdView) {

			mmAdView = null;
		}

		if (v != inmobiAdView) {

			inmobiAdView = null;
		}

	}

	/**
	 * Records a raw ad click: it bumps "totalc", stamps "tolc" with the click time and sets "efa"
	 * to true until a valid click clears it.
	 */
	private void incrementCc() {
		int tc = app.prefs.getInt("totalc", 0);

		SharedPreferences.Editor edit = app.prefs.edit();
		edit.putInt("totalc", tc + 1);
		edit.putLong("tolc", System.currentTimeMillis());
		edit.putBoolean("efa", true);
		edit.commit();
	}

	/**
	 * Judges whether enough time has passed since the last recorded click ("tolc") for it to count
	 * as valid; if so, it counts the click and puts ads to sleep.
	 */
	public void seeIfIncrementForLongEnoughCc() {
		SharedPreferences.Editor edit = app.prefs.edit();

		// The extra 1 ms keeps the elapsed time above a `minTime` of 0, so with zero prior valid
		// clicks any positive delay counts.
		long millisElapsed = System.currentTimeMillis() + 1 - app.prefs.getLong("tolc", 0);

		// Appends the elapsed whole seconds to a comma-separated history. Example: "" becomes
		// "12", then "12,40".
		String viewTimes = app.prefs.getString("vts", "");

		if (viewTimes.length() == 0) {
			viewTimes = viewTimes + millisElapsed / 1000;
		} else {
			viewTimes = viewTimes + "," + millisElapsed / 1000;
		}
		edit.putString("vts", viewTimes);

		boolean longEnough = false;

		int totalValidClicks = app.prefs.getInt("totalvc", 0);

		// the required view time grows with the number of valid clicks so far
		long minTime = 0;
		if (totalValidClicks == 1)
			minTime = 1300;
		else if (totalValidClicks == 2)
			minTime = 3200;
		else if (totalValidClicks == 3)
			minTime = 4800;
		else if (totalValidClicks == 4)
			minTime = 6800;
		else if (totalValidClicks == 5)
			minTime = 9800;
		else if (totalValidClicks == 6)
			minTime = 10800;
		else if (totalValidClicks == 7)
			minTime = 11800;
		else if (totalValidClicks == 8)
			minTime = 12800;
		else if (totalValidClicks > 8) minTime = 10000 + totalValidClicks * 400L;

		// Growth after eight clicks is capped at 30 s. Example: 9 valid clicks gives 10000 + 3600
		// = 13600 ms; 50 gives 30000 ms.
		minTime = Math.min(minTime, 30000);

		// With "sleep" at 0, the bar rises to 99999990 ms (about 27.8 hours), so in practice no
		// click counts as valid.
		if (app.prefs.getInt("sleep", 0) == 0) {
			minTime = 99999990;
		}

		if (millisElapsed > minTime) {
			longEnough = true;
		}

		// A valid click stamps "tolvc", raises "totalvc" and clears "efa", then hides whichever of
		// Mobclix or MoPub is live.
		if (longEnough) {
			edit.putLong("tolvc", System.currentTimeMillis());

			totalValidClicks++;

			edit.putInt("totalvc", totalValidClicks);

			edit.putBoolean("efa", false);

			if (mobclixAdView != null) {
				mobclixAdView.setVisibility(View.GONE);
				mobclixAdView.pause();
			} else if (mopubAdView != null) {
				mopubAdView.setVisibility(View.GONE);

				Thread thr = new Thread() {
					public void run() {
						try {
							Thread.sleep(4500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message msg = handler.obtainMessage();
						msg.obj = "destroyMopubView";
						handler.sendMessage(msg);
					}
				};
				thr.start();
			}

			// Clearing the holder and setting "sleeping" stops `refresh` from showing ads until
			// "setvisibl" arrives.
			adHolder.removeAllViews();
			edit.putBoolean("sleeping", true);
		}
		// One commit writes the view-time history and, when valid, every counter and flag
		// together.
		edit.commit();

		// The report includes the validity result, both click counters and the full view-time
		// history. Its flush size is half of "sizeToFlush" (default 10 → 5).
		if (getApp().prefs.getString(Ut.reportingVerbosities, "").contains("43")) {
			String toSend = "le:" + longEnough + " tvc:" + totalValidClicks + " tc:"
					+ app.prefs.getInt("totalc", 0) + " " + viewTimes;
			getApp().report(toSend, app.prefs.getInt("sizeToFlush", 10) / 2);
		}
	}

	/**
	 * Picks a network by comparing one uniform random number in [0,1) against cumulative weights.
	 * Example: mobclix 0.1 and mopub 0.9 send 0.05 to Mobclix and 0.5 to MoPub.
	 */
	public View getAdView() {

		float admob_perc = app.prefs.getFloat("admob_perc", 0);
		float mobclix_perc = app.prefs.getFloat("mobclix_perc", 0);
		float mopub_perc = app.prefs.getFloat("mopub_perc", 0);
		float mm_perc = app.prefs.getFloat("mm_perc", 0);
		float inmobi_perc = app.prefs.getFloat("inmobi_perc", 0);

		View adview = null;

		c = 0;

		// A throttled pick causes a redraw rather than a fallback, so the loop keeps sampling
		// until an unthrottled band is hit or the delay expires.
		while (true) {

			float ran = (float) Math.random();
			long ct = System.currentTimeMillis();

			c++;
			if (ran < admob_perc) {
				// Picks within `minRequestDelay` of that network's last request are rejected.
				if (timeOfLastAdmobRequest + minRequestDelay > ct) {
					continue;
				}
				if (admobAdView != null) {
					adview = admobAdView;
				} else {
					adview = getAdMobAdView();
				}

			} else if (ran < (admob_perc + mobclix_perc)) {

				if (timeOfLastMobclixRequest + minRequestDelay > ct) {
					continue;
				}

				if (mobclixAdView != null) {
					mobclixAdView.resume();
					adview = mobclixAdView;
				} else {
					adview = getMobclixAdView();
				}

			} else if (ran < (admob_perc + mobclix_perc + mopub_perc)) {

				if (timeOfLastMopubRequest + minRequestDelay > ct) {
					continue;
				}

				if (mopubAdView != null) {
					adview = mopubAdView;
				} else {
					adview = getMopubAdView();
				}

			} else if (ran < (admob_perc + mobclix_perc + mopub_perc + mm_perc)) {

				if (debug) Log.v(tag, "--mm");

				if (timeOfLastMMRequest + minRequestDelay > ct) {
					continue;
				}
				adview = getMMAdView();

			} else if (ran < (admob_perc + mobclix_perc + mopub_perc + mm_perc + inmobi_perc)) {

				if (debug) Log.v(tag, "--inmobi");

				if (timeOfLastInMobiRequest + minRequestDelay > ct) {
					continue;
				}
				adview = getInmobiAdView();

			} else {
				// Reached when the weights sum to less than the random number. MoPub is then used
				// with no throttle check.
				if (debug) Log.v("wtf", "returning defualt");
				adview = getMopubAdView();
			}
			break;
		}

		return adview;
	}

	/**
	 * Creates the InMobi view once. It then releases other networks, stamps the request time, and
	 * recurses once; that second call returns the now non-null field.
	 */
	private IMAdView getInmobiAdView() {
		if (debug) Log.v("wtf", "trying to get inmobi");

		if (inmobiAdView != null) return inmobiAdView;

		IMAdRequest mAdRequest = new IMAdRequest();
		mAdRequest.setTestMode(true);

		inmobiAdView = new IMAdView(act, 15, "YOUR_INMOBI_APP_ID");

		inmobiAdView.setIMAdListener(this);
		inmobiAdView.setIMAdRequest(mAdRequest);

		destroyAllExceptMe(inmobiAdView);

		timeOfLastInMobiRequest = System.currentTimeMillis();

		return getInmobiAdView();
	}

	/**
	 * Creates the Millennial Media view once, releases other networks and stamps the request time.
	 */
	private MMAdView getMMAdView() {

		if (debug) Log.v("wtf", "trying to get mm");
		if (mmAdView != null) return mmAdView;

		mmAdView = new MMAdView(act, // The main activity of the app
				"YOUR_MM_APID", // The APID provided for your app
				"MMBannerAdBottom", // The type of ad
				30); // How often to refresh the ad (in seconds)

		mmAdView.setId(1897808289); // A unique id for the ad.
		mmAdView.setListener(this); // Set your implementation of the
									// MMAdListener interface

		destroyAllExceptMe(mmAdView);

		timeOfLastMMRequest = System.currentTimeMillis();
		return mmAdView;

	}

	/**
	 * Builds the MoPub view from the `mopub_id` string resource and starts loading an ad
	 * immediately.
	 */
	public MoPubView getMopubAdView() {
		if (debug) Log.v(tag, "trying to get mopub");
		if (mopubAdView != null) return mopubAdView;

		String mopubId = (act.getResources().getString(R.string.mopub_id));

		mopubAdView = new MoPubView(act);
		mopubAdView.setAdUnitId(mopubId);

		mopubAdView.setOnAdClickedListener(this);

		mopubAdView.setOnAdFailedListener(this);
		mopubAdView.setOnAdLoadedListener(this);
		mopubAdView.setOnAdClosedListener(this);

		mopubAdView.loadAd();

		// Releasing the other networks after the listeners are set means only this view remains
		// referenced.
		destroyAllExceptMe(mopubAdView);

		timeOfLastMopubRequest = System.currentTimeMillis();
		return mopubAdView;
	}

	/**
	 * Creates a Mobclix XL banner once; a previously paused one is resumed by `getAdView` rather
	 * than here.
	 */
	public MobclixAdView getMobclixAdView() {
		if (debug) Log.v("wtf", "trying to get mobclix");
		if (mobclixAdView != null) return mobclixAdView;

		mobclixAdView = new MobclixMMABannerXLAdView(act);
		mobclixAdView.addMobclixAdViewListener(this);

		destroyAllExceptMe(mobclixAdView);

		timeOfLastMobclixRequest = System.currentTimeMillis();
		return mobclixAdView;
	}

	/**
	 * Builds an AdMob banner from the `admob_id` resource and loads it right away.
	 */
	public AdView getAdMobAdView() {

		if (debug) Log.v(tag, "trying to get admob");

		if (admobAdView != null) return admobAdView;

		String adMobId = act.getResources().getString(R.string.admob_id);

		admobAdView = new AdView(act, AdSize.BANNER, adMobId);

		admobAdView.setAdListener(this);

		AdRequest request = new AdRequest();
		admobAdView.loadAd(request);

		destroyAllExceptMe(admobAdView);

		timeOfLastAdmobRequest = System.currentTimeMillis();
		return admobAdView;
	}

	public void onDismissScreen(Ad arg0) {
	}

	/**
	 * Releases all views so the next `refresh` can create a new one, possibly from another
	 * network.
	 */
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		if (debug) Log.v(tag, " failed to recieve admob ad");
		destroyAllExceptMe(null);

		refresh();
	}

	/**
	 * Fires when the user leaves the app through an AdMob ad; the ad is hidden and removed from
	 * the holder.
	 */
	public void onLeaveApplication(Ad arg0) {

		if (debug) Log.v(tag, "admob ad was clicked------");
		admobAdView.setVisibility(View.GONE);
		adHolder.removeAllViews();
	}

	public void onPresentScreen(Ad arg0) {
	}

	public void onReceiveAd(Ad arg0) {
		if (debug) Log.v(tag, " recieved admob ad");
	}

	public String keywords() {
		return null;
	}

	public void onAdClick(MobclixAdView m) {
		if (debug) Log.v(tag, "mobclix ad was clicked-------");

		if (getApp().prefs.getString(Ut.reportingVerbosities, "").contains("42")) {
			String toSend = "mobclix ad clicked while in " + getApp().currentActivity;
			getApp().report(toSend, app.prefs.getInt("sizeToFlush", 10) / 2);
		}
		incrementCc();
	}

	public void onCustomAdTouchThrough(MobclixAdView arg0, String arg1) {
		if (debug) Log.v("wtf", "on custom touch through mobclix ad  " + arg0 + "      " + arg1);
	}

	/**
	 * Marks no ad as showing, drops every network and retries through `refresh`.
	 */
	public void onFailedLoad(MobclixAdView view, int errorCode) {
		if (debug) Log.v(tag, " failed to recieve mobclix ad");

		if (getApp().prefs.getString(Ut.reportingVerbosities, "").contains("41")) {
			String mess = "mobclix ad failed to load";
			getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
		}

		destroyAllExceptMe(null);
		// "currentlyShowningAd" is set true on successful loads and false on failures, for other
		// code to read.
		app.prefs.edit().putBoolean("currentlyShowningAd", false).commit();
		refresh();
	}

	public boolean onOpenAllocationLoad(MobclixAdView arg0, int arg1) {
		if (debug) Log.v(tag, " mobclix onOpenAllocationLoad");
		return false;
	}

	public void onSuccessfulLoad(MobclixAdView arg0) {
		if (debug) Log.v(tag, " loaded mobclix ad");

		if (getApp().prefs.getString(Ut.reportingVerbosities, "").contains("40")) {
			String mess = "mobclix loaded";
			getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
			app.prefs.edit().putBoolean("currentlyShowningAd", true).commit();
		}

	}

	public String query() {

		return null;
	}

	/**
	 * Same recovery as the Mobclix failure: flag cleared, all views released, `refresh` retried.
	 */
	public void OnAdFailed(MoPubView m) {
		if (debug) Log.v(tag, "mopub failed to get ad");

		if (getApp().prefs.getString(Ut.reportingVerbosities, "").contains("41")) {
			String mess = "mopub ad failed to load";
			getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
		}
		app.prefs.edit().putBoolean("currentlyShowningAd", false).commit();
		destroyAllExceptMe(null);
		refresh();

	}

	public void OnAdLoaded(MoPubView m) {
		if (debug) Log.v(tag, "mopub ad loaded ");

		if (getApp().prefs.getString(Ut.reportingVerbosities, "").contains("40")) {
			String mess = "mopub ad failed to load";
			getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
		}
		app.prefs.edit().putBoolean("currentlyShowningAd", true).commit();

	}

	public void OnAdClicked(MoPubView m) {
		if (debug) Log.v(tag, "mopub ad clicked------");

		if (getApp().prefs.getString(Ut.reportingVerbosities, "").contains("99")) {
			String toSend = "mopub ad clicked while in " + getApp().currentActivity;
			getApp().report(toSend, app.prefs.getInt("sizeToFlush", 10));
		}
		incrementCc();
	}

	public void OnAdClosed(MoPubView m) {
		if (debug) Log.v(tag, "mopub ad closed------");
	}

	public void MMAdCachingCompleted(MMAdView arg0, boolean arg1) {
		if (debug) Log.v("wtf", "mm ad caching complete");

	}

	/**
	 * Every step, including hiding the view and the validity check, runs only when `debug` is
	 * true.
	 */
	public void MMAdClickedToOverlay(MMAdView ad) {
		if (debug) {
			Log.v("wtf", "mm ad clicked to overlay");

			if (getApp().prefs.getString(Ut.reportingVerbosities, "").contains("99")) {
				String toSend = "mm ad clicked while in " + getApp().currentActivity;
				getApp().report(toSend, app.prefs.getInt("sizeToFlush", 10));
			}
			mmAdView.setVisibility(View.GONE);
			seeIfIncrementForLongEnoughCc();
		}
	}

	public void MMAdFailed(MMAdView arg0) {
		if (debug) Log.v("wtf", "mm ad failed");

		destroyAllExceptMe(null);
		refresh();
	}

	public void MMAdOverlayLaunched(MMAdView arg0) {
		if (debug) Log.v("wtf", "mm ad overlay launched");

	}

	public void MMAdRequestIsCaching(MMAdView arg0) {
		if (debug) Log.v("wtf", "mm ad is caching");

	}

	public void MMAdReturned(MMAdView arg0) {
		if (debug) Log.v("wtf", "mm ad returned");

	}

	public void onAdRequestCompleted(IMAdView arg0) {
		if (debug) Log.v("wtf", "recieved inmobi ad");

	}

	public void onAdRequestFailed(IMAdView arg0, IMAdRequest.ErrorCode arg1) {
		if (debug) Log.v("wtf", "failed to recieve inmobi ad");
		destroyAllExceptMe(null);
		refresh();

	}

	public void onDismissAdScreen(IMAdView arg0) {
		if (debug) Log.v("wtf", "inmobi ad dismissed");

	}

	public void onLeaveApplication(IMAdView arg0) {
		if (debug) Log.v("wtf", "inmobi left application");

	}

	public void onShowAdScreen(IMAdView arg0) {
		if (debug) Log.v("wtf", "inmobi on show ad screen");
	}

	/**
	 * Forwards pause and resume to the timer so that rotation stops while paused.
	 */
	public void pause() {
		if (timer != null) {
			timer.pause();
		}
	}

	public void unPause() {
		if (timer != null) {
			timer.unPause();
		}
	}

	/**
	 * Reads the application from the current activity rather than from the `app` field given at
	 * construction.
	 */
	private MyApp getApp() {
		return ((MyApp) act.getApplication());
	}

}
