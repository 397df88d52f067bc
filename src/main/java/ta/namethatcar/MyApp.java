/*
 * Shared state for the app's screens: onCreate loads the default prefs and assets, sets the SD
 * card path, builds the database and starts the update timer on its own thread. The ad and score
 * managers are built lazily on first request. pause and unPause set the flag, store it in prefs
 * and pass it to the timer and, if built, the ad manager.
 */
package ta.namethatcar;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/***
 * the application: holds the prefs and the managers that the screens share
 *
 */
public class MyApp extends Application {
	SharedPreferences prefs;
	AssetManager assetManager;
	String currentActivity = "";
	Menu menu;
	/**
	 * Volatile because threads other than the one calling pause and unPause may read it.
	 */
	volatile boolean paused = false;
	String deviceId;
	UpdateTimer updateTimer;
	Database db;
	private AdManAdvSleeper adMan;
	private ScoreMan scoreMan;
	private final List<NameValuePair> reports = new ArrayList<NameValuePair>();

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if ("update_rankings".equals(msg.obj)) getScoreMan().getUserRankings();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		assetManager = getAssets();
		Ut.sdCardPath = getResources().getString(R.string.sd_card_path);
		// Builds the database before the timer thread starts.
		getdb();
		updateTimer = new UpdateTimer(this);
		new Thread(updateTimer).start();
	}

	// the threads that the managers start while the database is built wait here for the finished one
	public synchronized Database getdb() {
		if (db == null) db = new Database(this);
		return db;
	}

	public AdManAdvSleeper getAdMan(Activity activity) {
		// Stays null until a call passes a non-null activity; once built, the activity given to
		// later calls is ignored.
		if (adMan == null && activity != null) adMan = new AdManAdvSleeper(activity, this);
		return adMan;
	}

	public ScoreMan getScoreMan() {
		if (scoreMan == null) scoreMan = new ScoreMan(this);
		return scoreMan;
	}

	public void getDeviceInfo() {
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public void pause() {
		paused = true;
		// commit writes synchronously, so the stored flag is set before the timer is paused.
		prefs.edit().putBoolean("appPaused", true).commit();
		updateTimer.pause();
		if (adMan != null) adMan.pause();
	}

	public void unPause() {
		paused = false;
		prefs.edit().putBoolean("appPaused", false).commit();
		updateTimer.unPause();
		if (adMan != null) adMan.unPause();
	}

	// buffers the messages and posts them to the servlet once sizeToFlush are held
	public void report(String message, int sizeToFlush) {
		final List<NameValuePair> toSend;
		synchronized (reports) {
			reports.add(new BasicNameValuePair("message", message));
			// With sizeToFlush 3, the first two calls return here and the third sends all three
			// messages; 1 or less sends each message at once.
			if (reports.size() < sizeToFlush) return;
			// Copying and clearing under the lock lets the post run on another thread while new
			// messages start a fresh batch.
			toSend = new ArrayList<NameValuePair>(reports);
			reports.clear();
		}
		new Thread(new Runnable() {
			public void run() {
				Ut.postToTomcat(toSend);
			}
		}).start();
	}

	public String getFromTomcat(String request, String data) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("request", request));
		// A null data adds no data pair.
		if (data != null) pairs.add(new BasicNameValuePair("data", data));
		return Ut.getFromTomcat(pairs);
	}

	public void updateScores() {
		// With no menu set, the update is dropped.
		if (menu != null) {
			Message msg = menu.handler.obtainMessage();
			msg.obj = "updateFromScoreManager";
			menu.handler.sendMessage(msg);
		}
	}
}
