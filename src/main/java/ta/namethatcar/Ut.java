/*
 * Static helpers for a game app: fetching images and text from up to four mirror servers with
 * timeouts, saving images and serialized objects to internal or external storage, sizing text by
 * binary search, and deciding when to show dialogs, toasts, rating prompts or ads. Most state
 * lives in the app's SharedPreferences under the static string keys declared below. The fetch
 * methods write a success or fail timestamp for each server they try, and the next call reads
 * those timestamps to choose which server to try first. Each network call runs on a worker thread
 * that the calling thread polls until a deadline, then returns a marker string or null if time ran
 * out. Download gating combines an enabled flag, click throttling, recent failure times and cached
 * free-space values.
 */
package ta.namethatcar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Ut {
	
	/**
	 * Durations collected for later averaging by getAvQuestionTime; static, so it lasts as long as
	 * the process and is shared by every caller.
	 */
	static ArrayList<Integer> avgQuestionTimes = new ArrayList<Integer>();
	
	/**
	 * Arithmetic mean of avgQuestionTimes. With an empty list this is 0f / 0, which in float
	 * arithmetic gives NaN rather than throwing; e.g. entries 4000 and 6000 give 5000.0.
	 */
	public static float getAvQuestionTime(){
		float sum = 0;
		for(Integer i : avgQuestionTimes){
			sum += i;
		}
		return sum / avgQuestionTimes.size();
	}
	
    /**
     * Appended to the external storage root by the external file methods; the empty default means
     * files go directly in that root.
     */
    static String sdCardPath = "";
	/**
	 * Each of these non-final fields is a SharedPreferences key whose value is the same text as
	 * its name, so a key built by string concatenation elsewhere in this class, such as
	 * "timeLastImageServer" + 1 + "Fail", hits the same entry as the field.
	 */
	static String updateNewsIntervalAttempt = "updateNewsIntervalAttempt";
	static String updateConfigIntervalSuccess = "updateConfigIntervalSuccess";
	static String updateConfigIntervalAttempt = "updateConfigIntervalAttempt";
	static String updateGetInstalledAppsInterval = "updateGetInstalledAppsInterval";
	static String updateRankingsIntervalSuccess = "updateRankingsIntervalSuccess";
	static String updateRankingsIntervalAttempt = "updateRankingsIntervalAttempt";
	static String updateShareShitIntervalSuccess = "updateShareShitIntervalSuccess";
	static String updateShareShitIntervalAttempt = "updateShareShitIntervalAttempt";
	static String updateNameToUrlMapIntervalSuccess = "updateNameToUrlMapIntervalSuccess";
	static String updateNameToUrlMapIntervalAttempt = "updateNameToUrlMapIntervalAttempt";
	static String updateDelayedSendsIntervalSuccess = "updateNameToUrlMapIntervalSuccess";
	static String updateDelayedSendsIntervalAttempt = "updateNameToUrlMapIntervalAttempt";
	static String freeInternalMegs = "freeInternalMegs";
	static String freeExternalMegs = "freeExternalMegs";
	static String updateCatsAndUrlsAndImagesIntervalSuccess = "updateCatsAndUrlsAndImagesIntervalSuccess";
	static String updateCatsAndUrlsAndImagesIntervalAttempt = "updateCatsAndUrlsAndImagesIntervalAttempt";
	static String timeOfLastGameCompletion = "timeOfLastGameCompletion";
	static String i = "";
	static String timeLastDataServer1Success = "timeLastDataServer1Success";
	static String timeLastDataServer2Success = "timeLastDataServer2Success";
	static String timeLastDataServer3Success = "timeLastDataServer3Success";
	static String timeLastDataServer4Success = "timeLastDataServer4Success";
	static String timeLastDataServer1Fail = "timeLastDataServer1Fail";
	static String timeLastDataServer2Fail = "timeLastDataServer2Fail";
	static String timeLastDataServer3Fail = "timeLastDataServer3Fail";
	static String timeLastDataServer4Fail = "timeLastDataServer4Fail";
	static String timeLastImageServer1Success = "timeLastImageServer1Success";
	static String timeLastImageServer2Success = "timeLastImageServer2Success";
	static String timeLastImageServer3Success = "timeLastImageServer3Success";
	static String timeLastImageServer4Success = "timeLastImageServer4Success";
	static String timeLastImageServer1Fail = "timeLastImageServer1Fail";
	static String timeLastImageServer2Fail = "timeLastImageServer2Fail";
	static String timeLastImageServer3Fail = "timeLastImageServer3Fail";
	static String timeLastImageServer4Fail = "timeLastImageServer4Fail";
	static String timeLastHighResImageServer1Fail = "timeLastHighResImageServer1Fail";
	static String timeLastHighResImageServer2Fail = "timeLastHighResImageServer2Fail";
	static String timeLastHighResImageServer3Fail = "timeLastHighResImageServer3Fail";
	static String timeLastHighResImageServer4Fail = "timeLastHighResImageServer4Fail";
	static String timeOfLastLowDiskSpaceWarning = "timeOfLastLowDiskSpaceWarning";
	static String zoomLevelInSearch = "zoomLevelInSearch";
	static String timeOfAppbrainLastShow = "timeOfAppbrainLastShow";
	static String min_time_between_appbrain_show = "min_time_between_appbrain_show";
	static String timeOfLastDownloadFail = "timeOfLastDownloadFail";
	static String timeOfLastDownloadSuccess = "timeOfLastDownloadSuccess";
	static String timeOfLastUserDownloadFile = "timeOfLastUserDownloadFile";
	static String imageDownloadSleepTime = "imageDownloadSleepTime";
	static String isPaidVersion = "isPaidVersion";
	static String isGiftVersion = "isGiftVersion";
	static String verbosityStr = "verbosityStr";
	static String minInternalFreeMegs = "minInternalFreeMegs";
	static String minExternalFreeMegs = "minExternalFreeMegs";
	static String reportingVerbosities = "reportingVerbosities";
	
	/**
	 * Puts the key fields back to their declared literals, undoing any reassignment. It leaves
	 * sdCardPath, zoomLevelInSearch and the four timeLastHighResImageServer keys as they are.
	 */
	public static void justInCase(){
		updateNewsIntervalAttempt = "updateNewsIntervalAttempt";
		updateConfigIntervalSuccess = "updateConfigIntervalSuccess";
		updateConfigIntervalAttempt = "updateConfigIntervalAttempt";
		updateGetInstalledAppsInterval = "updateGetInstalledAppsInterval";
		updateRankingsIntervalSuccess = "updateRankingsIntervalSuccess";
		updateRankingsIntervalAttempt = "updateRankingsIntervalAttempt";
		updateShareShitIntervalSuccess = "updateShareShitIntervalSuccess";
		updateShareShitIntervalAttempt = "updateShareShitIntervalAttempt";
		updateNameToUrlMapIntervalSuccess = "updateNameToUrlMapIntervalSuccess";
		updateNameToUrlMapIntervalAttempt = "updateNameToUrlMapIntervalAttempt";
		updateDelayedSendsIntervalSuccess = "updateNameToUrlMapIntervalSuccess";
		updateDelayedSendsIntervalAttempt = "updateNameToUrlMapIntervalAttempt";
		freeInternalMegs = "freeInternalMegs";
		freeExternalMegs = "freeExternalMegs";
		updateCatsAndUrlsAndImagesIntervalSuccess = "updateCatsAndUrlsAndImagesIntervalSuccess";
		updateCatsAndUrlsAndImagesIntervalAttempt = "updateCatsAndUrlsAndImagesIntervalAttempt";
		timeOfLastGameCompletion = "timeOfLastGameCompletion";
		i = "";
		timeLastDataServer1Success = "timeLastDataServer1Success";
		timeLastDataServer2Success = "timeLastDataServer2Success";
		timeLastDataServer3Success = "timeLastDataServer3Success";
		timeLastDataServer4Success = "timeLastDataServer4Success";
		timeLastDataServer1Fail = "timeLastDataServer1Fail";
		timeLastDataServer2Fail = "timeLastDataServer2Fail";
		timeLastDataServer3Fail = "timeLastDataServer3Fail";
		timeLastDataServer4Fail = "timeLastDataServer4Fail";
		timeLastImageServer1Success = "timeLastImageServer1Success";
		timeLastImageServer2Success = "timeLastImageServer2Success";
		timeLastImageServer3Success = "timeLastImageServer3Success";
		timeLastImageServer4Success = "timeLastImageServer4Success";
		timeLastImageServer1Fail = "timeLastImageServer1Fail";
		timeLastImageServer2Fail = "timeLastImageServer2Fail";
		timeLastImageServer3Fail = "timeLastImageServer3Fail";
		timeLastImageServer4Fail = "timeLastImageServer4Fail";
		timeOfLastLowDiskSpaceWarning = "timeOfLastLowDiskSpaceWarning";
		timeOfAppbrainLastShow = "timeOfAppbrainLastShow";
		min_time_between_appbrain_show = "min_time_between_appbrain_show";
		timeOfLastDownloadFail = "timeOfLastDownloadFail";
		timeOfLastDownloadSuccess = "timeOfLastDownloadSuccess";
		timeOfLastUserDownloadFile = "timeOfLastUserDownloadFile";
		imageDownloadSleepTime = "imageDownloadSleepTime";
		isPaidVersion = "isPaidVersion";
		isGiftVersion = "isGiftVersion";
		verbosityStr = "verbosityStr";
		minInternalFreeMegs = "minInternalFreeMegs";
		minExternalFreeMegs = "minExternalFreeMegs";
		reportingVerbosities = "reportingVerbosities";
	}
			
	    /**
	     * Runs an ImageDldr on a new thread and polls every 20 ms until it finishes or msTimeOut
	     * elapses. If the thread is still alive after one extra 5 ms sleep, the downloader is
	     * killed and null is returned; otherwise its bm field is returned, which may itself be
	     * null. The caller is blocked for up to msTimeOut plus a few milliseconds.
	     */
	    public static Bitmap getRemoteImage(String url, int msTimeOut) {
	    	ImageDldr remoteGrabber = new ImageDldr(url);
			Thread th = new Thread(remoteGrabber);
			th.start();
			long t0 = System.currentTimeMillis();
			while(System.currentTimeMillis() - t0 < msTimeOut){
				if(th.isAlive() == false){
					break;
				}
			    try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		    try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		    Bitmap result = null;
			if(th.isAlive()){
				remoteGrabber.kill();
				Log.w("wtf", "getRemoteIMage2 killing remote image grabber");
			}else{
				result = remoteGrabber.bm;
			}
		    return result;			
		}
	    
		/**
		 * Fetches a quiz image by trying the image mirrors in turn, recording a per-server success
		 * or fail timestamp for each attempt.
		 */
		public static Bitmap getRemoteQuizImage2(String remoteFileName, int msTimeOut, MyApp app) {
			
			// kept for the fallback call, which encodes the name again itself
			String unencodedFileName = remoteFileName;
			try {
				// Encoding turns spaces into + and escapes other reserved characters, so the name
				// can be appended to a URL path. If encoding fails, the raw name is used.
				remoteFileName = URLEncoder.encode(remoteFileName, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				Log.e("wtf", "url encode error in getRemoteQuizImage  for file " + remoteFileName);
				e2.printStackTrace();
			}  

			
			String imagePath1 = app.prefs.getString("imagePath1", "none");
			// Stored screen width picks the resolution folder: 320 or less is small, 600 or more
			// is large, anything between is medium; e.g. width 480 gives "medium/". A missing
			// width reads as 0 and so maps to small.
			int maxWd = app.prefs.getInt("width", 0);
			
			String res = "medium";
			if(maxWd <= 320){
				res = "small";
			}else if(maxWd >= 600){
				res = "large";
			}
			res = res + "/";
			
			Bitmap remoteImageObj = null;
			
			// Server 1 counts as degraded when its last failure is newer than its last success.
			// Even then, a random draw below 0.2 (about one call in five) skips the fallback list
			// and probes server 1 again, so a recovered server 1 gets noticed.
			if((app.prefs.getLong(Ut.timeLastImageServer1Fail, 0) > app.prefs.getLong(Ut.timeLastImageServer1Success, 0))  &&  !(Math.random() < .2)){

				String imagePath2 = app.prefs.getString("imagePath2", "none");
			    String imagePath3 = app.prefs.getString("imagePath3", "none");
			    String imagePath4 = app.prefs.getString("imagePath4", "none");
			    
				// Server 1 goes last in the list, so it is used only after mirrors 2, 3 and 4 fail
				// or are unset.
				ArrayList<String> serversToTry = new ArrayList<String>();
				serversToTry.add(imagePath2);
				serversToTry.add(imagePath3);
				serversToTry.add(imagePath4);
				serversToTry.add(imagePath1);

				for(int i=0; i < serversToTry.size(); i++){
					String imagePath = serversToTry.get(i);
					// Paths still at the "none" default are unconfigured and are skipped without
					// writing any timestamp.
					if(!imagePath.equals("none")){
						remoteImageObj = getRemoteImage(imagePath + res + remoteFileName, msTimeOut);
						// list index 0..3 maps to servers 2, 3, 4, 1
						if(remoteImageObj != null){
							// For example, i = 3 gives (4 % 4) + 1 = 1, so a success on the last
							// entry updates server 1's success time and clears its degraded state.
							app.prefs.edit().putLong("timeLastImageServer" + ((i+1)%4+1) + "Success", System.currentTimeMillis()).commit();
							return remoteImageObj;
						}else{
							app.prefs.edit().putLong("timeLastImageServer" + ((i+1)%4+1) + "Fail", System.currentTimeMillis()).commit();
						}
					}
				} 
				// Null here means every configured mirror failed; each failure already has a fail
				// timestamp.
				return null;
			}else{
				// Healthy path: try server 1 first.
				remoteImageObj = getRemoteImage(imagePath1 + res + remoteFileName, msTimeOut);
				if(remoteImageObj == null){
					app.prefs.edit().putLong(Ut.timeLastImageServer1Fail, System.currentTimeMillis()).commit();
					// Recording the fail before recursing makes server 1 degraded, so the
					// recursive call usually goes to the fallback list. With probability 0.2 at
					// each level it retries server 1 once more and recurses again. The unencoded
					// name is passed because the recursive call encodes the name itself.
					remoteImageObj = getRemoteQuizImage2(unencodedFileName, msTimeOut, app);
				}else{
				    app.prefs.edit().putLong(Ut.timeLastImageServer1Success, System.currentTimeMillis()).commit();
				}
				return remoteImageObj;
			}
		}	
	    
		/**
		 * Text counterpart of getRemoteImage: runs a RemoteTextGrabber on a worker thread and
		 * polls every 20 ms up to msTimeOut. On timeout the grabber is killed and the literal
		 * "killed_after_time_out" is returned, which the overload below treats as a failure
		 * marker. Otherwise the grabber's result is returned as text.
		 */
		public static String getRemoteText2(String url, int msTimeOut) {
			StringBuilder sb = new StringBuilder();
			RemoteTextGrabber remoteGrabber = new RemoteTextGrabber(url);
			Thread th = new Thread(remoteGrabber);
			th.start();
			long t0 = System.currentTimeMillis();
			while(System.currentTimeMillis() - t0 < msTimeOut){
				if(th.isAlive() == false){
					break;
				}
			    try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		    try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(th.isAlive()){
				remoteGrabber.kill();
				sb.append("killed_after_time_out");
			}else{
				sb.append(remoteGrabber.result);
			}
		    return sb.toString();			
		}		
	
	
	/**
	 * Fetches a data file from the text mirrors using the same degraded-server rules as
	 * getRemoteQuizImage2. The result is either the fetched text, "fail33" when every fallback
	 * mirror failed, or whatever the recursive retry returns.
	 */
	public static String getRemoteText2(String remoteFileName, int msTimeOut, MyApp app) {
		String result = "fail";
		// The market mode string from resources chooses the built-in server 1 path: the amazon and
		// nook modes have their own defaults, and any other value falls back to the gplay default.
		String defaultDataPath1 = app.getResources().getString(R.string.default_gplay_data_path1);
		if(app.getResources().getString(R.string.mode_market).equals("amazon")){
			defaultDataPath1 = app.getResources().getString(R.string.default_amazon_data_path1);
		}else if(app.getResources().getString(R.string.mode_market).equals("nook")){
				defaultDataPath1 = app.getResources().getString(R.string.default_nook_data_path1);
		}
		
		String dataPath1 = app.prefs.getString("dataPath1", defaultDataPath1);
			
		// Degraded test as for images: server 1's last fail is newer than its last success, and a
		// random draw of 0.2 or more sends the call to the fallback list.
		if((app.prefs.getLong(Ut.timeLastDataServer1Fail, 0) > app.prefs.getLong(Ut.timeLastDataServer1Success, 0))  &&  !(Math.random() < .2)){
			
		    // About once in fifty degraded calls, the stored dataPath1 is reset to the market
		    // default. dataPath1 was already read above, so the reset only takes effect from the
		    // next call. Unknown modes leave the stored path alone.
		    if(Math.random() < .02){
		    	String mode = app.getResources().getString(R.string.mode_market);
		    	if(mode.equals("gplay")){
		    		app.prefs.edit().putString("dataPath1", app.getResources().getString(R.string.default_gplay_data_path1)).commit();
		    	}else if(mode.equals("amazon")){
		    		app.prefs.edit().putString("dataPath1", app.getResources().getString(R.string.default_amazon_data_path1)).commit();		    		
		    	}else if(mode.equals("nook")){
		    		app.prefs.edit().putString("dataPath1", app.getResources().getString(R.string.default_nook_data_path1)).commit();		    		
		    	}
		    	
		    }
			
			String defaultDataPath2 = app.getResources().getString(R.string.default_gplay_data_path2);
			if(app.getResources().getString(R.string.mode_market).equals("amazon")){
				defaultDataPath2 = app.getResources().getString(R.string.default_amazon_data_path2);
			}else if(app.getResources().getString(R.string.mode_market).equals("nook")){
				defaultDataPath2 = app.getResources().getString(R.string.default_nook_data_path2);
			}
			
		    String dataPath2 = app.prefs.getString("dataPath2", defaultDataPath2);
		    String dataPath3 = app.prefs.getString("dataPath3", "none");
		    String dataPath4 = app.prefs.getString("dataPath4", "none");

    		ArrayList<String> serversToTry = new ArrayList<String>();
			serversToTry.add(dataPath2);
			serversToTry.add(dataPath3);
			serversToTry.add(dataPath4);
			serversToTry.add(dataPath1);

			for(int i=0; i < serversToTry.size(); i++){
				String dataPath = serversToTry.get(i);
				if(!dataPath.equals("none")){
					result = getRemoteText2(dataPath + remoteFileName, msTimeOut);
					// list index 0..3 maps to servers 2, 3, 4, 1
					if(!result.contains("killed_after_time_out") && !result.contains("ioexception")){
						app.prefs.edit().putLong("timeLastDataServer" + ((i+1)%4+1) + "Success", System.currentTimeMillis()).commit();
						return result;
					}else{
						app.prefs.edit().putLong("timeLastDataServer" + ((i+1)%4+1) + "Fail", System.currentTimeMillis()).commit();
					}
				}
			}
			// Every configured fallback mirror failed or timed out.
			return "fail33";
		}else{
			result = getRemoteText2(dataPath1 + remoteFileName, msTimeOut);
			// On failure, server 1 is marked failed and the method recurses; the recursive call
			// re-reads the timestamps and usually takes the fallback branch.
			if(result.contains("killed_after_time_out") || result.contains("ioexception")){
				app.prefs.edit().putLong(Ut.timeLastDataServer1Fail, System.currentTimeMillis()).commit();
				result = getRemoteText2(remoteFileName, msTimeOut, app);
			}else{
				app.prefs.edit().putLong(Ut.timeLastDataServer1Success, System.currentTimeMillis()).commit();
			}
			
			return result;
		}
	}	

	/**
	 * Turns a storage file name back into a display name. "Red_Car__12.jpg" splits on the double
	 * underscore to give "Red_Car", and then "Red Car". Without a double underscore the extension
	 * is cut at the last dot, so "Red_Car.jpg" also gives "Red Car". A name with neither a double
	 * underscore nor a dot makes lastIndexOf return -1, and substring(0, -1) then throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getName(String storageName) {
		String name;
		if(storageName.contains("__")){
			name = storageName.split("__")[0];
		}else{
			int ind = storageName.lastIndexOf('.');
			name = storageName.substring(0, ind);
		}
		// Underscores become spaces before URL decoding, so an escaped underscore (%5F) survives
		// as a literal underscore, and a + left in the name also turns into a space when decoded.
		name = name.replaceAll("_"," ");
		try {
			name = URLDecoder.decode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Decides whether to show the rating prompt, using prefs only and writing nothing; the caller
	 * has to update lastTimeBugged itself. All three conditions must hold: the user has not opted
	 * out, at least 6 games have been played, and at least 2 hours have passed since the last
	 * prompt.
	 */
	public static boolean bugForRating(SharedPreferences prefs) {
		boolean er = false;
		if(!prefs.getBoolean("leaveAlone2", false)){//if user indicates they don't want nag screens appearing
			if(prefs.getInt("gamesPlayed", 0) >= 6){
				// 90000 * 80 = 7,200,000 ms, which is two hours. With no stored lastTimeBugged the
				// gap is measured from 0, so it always passes.
				if(System.currentTimeMillis() - prefs.getLong("lastTimeBugged", 0) >= 90000*80){ //must be 2 hrs apart
					int gp = prefs.getInt("gamesPlayed", 0);

					// The prompt gets rarer as play grows: every 3rd game below 25, every 5th
					// below 50, every 7th below 75, every 10th below 150, every 16th below 300,
					// then every 21st. For example, 30 games falls in the below-50 band, and 30 %
					// 5 == 0, so the result is true. At 6 games, 6 % 3 == 0 also gives true.
					if(gp < 25){ //less that 25 games played
						if(gp%3==0){
							er = true;
						}
					}else if(gp < 50){
						if(gp%5==0){
							er = true;
						}
					}else if(gp < 75){
						if(gp%7==0){
							er = true;
						}
					}else if(gp < 150){
						if(gp%10==0){
							er = true;
						}							
					}else if(gp < 300){
						if(gp%16==0){
							er = true;
						}							
					}else{
						if(gp%21==0){
							er = true;
						}
					}
				}
			}
		}
		return er;
	}

	/**
	 * Seed news text used before any news has been fetched: one item per line, each with five
	 * fields separated by ::.
	 */
	public static String getFirstNews() {
		StringBuilder sb = new StringBuilder();
		sb.append("none::none::none::Only messages from the developer are displayed in this area.::12\n");
		sb.append("none::none::none::Many things that appear in this area are clickable.::5\n");
		return sb.toString();
	}

	/**
	 * Parses the part after the first colon as number_unit; units are matched by their first
	 * letter only (s, m, h, d). For example, "delay:20_seconds" gives 20 * 1000 = 20000, and
	 * "x:1.5_hours" gives 5,400,000. Any parse failure, missing colon or underscore, or unknown
	 * unit yields 30000. The float-to-int cast clamps results above Integer.MAX_VALUE, which is
	 * about 24.8 days, to that maximum.
	 */
	public static int convertHumanReadableTimeToMillis(String delays) {
		try{
			//human readable part after the colon is something like 20_seconds
			String firstPart = delays.split(":")[1].toLowerCase();
			String num = firstPart.split("_")[0];
			float f = Float.valueOf(num);
			String units = firstPart.split("_")[1];
			if(units.startsWith("s")){
				return (int)(f * 1000F);
			}else if(units.startsWith("m")){
				return (int)(f * 1000F*60F);
			}else if(units.startsWith("h")){
				return (int)(f * 1000F*60F*60F);
			}else if(units.startsWith("d")){
				return (int)(f * 1000F*60F*60F*24F);
			}
		}catch(Exception e){
			//just in case
		}
		return 30000;
	}

	/**
	 * Debug dump that logs only keys containing "perc". getAll() is called again for each key, so
	 * each value lookup rebuilds the full map.
	 */
	public static void printAllPrefs(SharedPreferences prefs) {
        Set<String> keySet = prefs.getAll().keySet();
        for(String key : keySet){
            if(key.contains("perc")){
                Log.v("wtf", "printing prefs " + " key:" + key + "  value:" + prefs.getAll().get(key));
            }
        }

	}
	
	/**
	 * Binary search for a text size that fits origTv. Each level measures the unwrapped text
	 * bounds at the midpoint size on a throwaway TextView. If the text area reaches areaRatio of
	 * the view area, or its height reaches heightRatio of the view height, the search continues in
	 * the lower half; otherwise it continues in the upper half. For example, with min 10, max 50
	 * and term 1, the first probe is size 30. About log2((max - min) / term) levels run before the
	 * range narrows below term and the midpoint is returned.
	 */
	public static float scaleTextView(TextView origTv, float minTs, float maxTs, float widthRatio, float heightRatio, float areaRatio, float term, int count, boolean debug){
		
		if(debug){
			Log.v("wtf", "recurse called with min:" + minTs + "  max:" + maxTs + "  count:" + count);
		}
		
		// The view must already be laid out; a width or height of 0 makes every probe count as too
		// big, so the search slides down toward minTs.
		int tvW = origTv.getWidth();
		int tvH = origTv.getHeight();
		int tvA = tvW * tvH;
		float middle = (minTs + maxTs)/2;
		if(maxTs - minTs < term){
			return middle;
		}
		TextView tv = new TextView(origTv.getContext());
		tv.setText(origTv.getText());
		tv.setTextSize(middle);
		tv.setWidth(tvW);
		TextPaint tp = tv.getPaint();
		Rect rect = new Rect();
		tp.getTextBounds(tv.getText().toString(), 0, tv.getText().length(), rect);
		float rectW = rect.width();
		float rectH = rect.height();
		float rectA = rectH*rectW;
		float r = 0;
		
		count += 1;
		

		if(debug){
			Log.v("wtf", "tvW " + tvW);
			Log.v("wtf", "rectW " + rectW);
			Log.v("wtf", "tvH " + tvH);
			Log.v("wtf", "rectH " + rectH);
			Log.v("wtf", "tvA " + tvA);
			Log.v("wtf", "rectA " + rectA);
		}
		
		if(tvA*areaRatio  <= rectA || tvH*heightRatio <= rectH){
			r = scaleTextView(origTv, minTs, middle, widthRatio, heightRatio, areaRatio, term, count, debug);
		}else{
			r = scaleTextView(origTv, middle, maxTs, widthRatio, heightRatio, areaRatio, term, count, debug);
		}
		return r;

	}
	
	/**
	 * Binary search like scaleTextView, but the text wraps at tvW * widthRatio through a
	 * StaticLayout, and only the wrapped height is compared with tvH * heightRatio. The caller
	 * passes count 0; that first call returns maxTs straight away if the text fits on one line at
	 * full size.
	 */
	public static float scaleTextMultiLine(Context context, String text, int tvW, int tvH, float minTs, float maxTs, float widthRatio, float heightRatio, float term, int count, boolean debug){
		if(debug){
			Log.v("wtf", "recurse called with min:" + minTs + "  max:" + maxTs + "  count:" + count);
		}
		float middle = (minTs + maxTs)/2;
		if(maxTs - minTs < term){
			return middle;
		}
		TextView tv = new TextView(context);
		tv.setText(text);
		
		if(count == 0){
			tv.setTextSize(maxTs);
			TextPaint tp = tv.getPaint();
			Rect rect = new Rect();
			tp.getTextBounds(tv.getText().toString(), 0, tv.getText().length(), rect);
			float rectW = rect.width();
			float rectH = rect.height();
			if(tvW*widthRatio  >= rectW &&  tvH*heightRatio >= rectH){
				Log.v("wtf", "max breaking for " + text);
				return maxTs;
			}
		}

		tv.setTextSize(middle);
		TextPaint tp = tv.getPaint();
		// The StaticLayout arguments are spacing multiplier 1, extra spacing 0 and no font
		// padding, so the measured height is just the stacked line heights at this size.
		StaticLayout sl = new StaticLayout(text, tp, (int)(tvW*widthRatio),Layout.Alignment.ALIGN_NORMAL,1,0,false);
		int h = sl.getHeight();
		
		count += 1;
		// Reaching the height limit exactly counts as too big, so the search moves down.
		if(tvH*heightRatio  <= h){
			middle = scaleTextMultiLine(context, text, tvW, tvH, minTs, middle, widthRatio, heightRatio, term, count, debug);
		}else{
			middle = scaleTextMultiLine(context, text, tvW, tvH, middle, maxTs, widthRatio, heightRatio, term, count, debug);
		}
		return middle;

	}
	
	/**
	 * Single-line version: at each midpoint size, both the unwrapped width and height must stay
	 * strictly below their ratios of tvW and tvH, or the search moves to the lower half. As in
	 * scaleTextMultiLine, a first call with count 0 returns maxTs at once when the full-size text
	 * already fits.
	 */
	public static float scaleTextSingleLine(Context context, String text, int tvW, int tvH, float minTs, float maxTs, float widthRatio, float heightRatio, float term, int count, boolean debug){
		
		if(debug){
			Log.v("wtf", "recurse called with min:" + minTs + "  max:" + maxTs + "  count:" + count);
		}
		float middle = (minTs + maxTs)/2;
		if(maxTs - minTs < term){
			return middle;
		}
		TextView tv = new TextView(context);
		tv.setText(text);
		if(count == 0){
			tv.setTextSize(maxTs);
			TextPaint tp = tv.getPaint();
			Rect rect = new Rect();
			tp.getTextBounds(tv.getText().toString(), 0, tv.getText().length(), rect);
			float rectW = rect.width();
			float rectH = rect.height();
			if(tvW*widthRatio  >= rectW &&  tvH*heightRatio >= rectH){
				return maxTs;
			}
		}

		tv.setTextSize(middle);
		TextPaint tp = tv.getPaint();
		Rect rect = new Rect();
		tp.getTextBounds(tv.getText().toString(), 0, tv.getText().length(), rect);
		float rectW = rect.width();
		float rectH = rect.height();
		
		count += 1;
		
		if(debug){
			Log.v("wtf", "tvw " + tvW);
			Log.v("wtf", "rectW " + rectW);
			Log.v("wtf", "tvh " + tvH);
			Log.v("wtf", "rectH " + rectH);
		}
		
		if(tvW*widthRatio  <= rectW || tvH*heightRatio <= rectH){
			middle = scaleTextSingleLine(context, text, tvW, tvH, minTs, middle, widthRatio, heightRatio, term, count, debug);
		}else{
			middle = scaleTextSingleLine(context, text, tvW, tvH, middle, maxTs, widthRatio, heightRatio, term, count, debug);
		}

		return middle;

	}
	
	/**
	 * True only when the text contains " Text" and also one of Small, Med or Lar, which covers
	 * Medium and Large too. All other text, including an empty string, gives false.
	 */
	public static boolean isStale(String timeOfWrite) {
		if(timeOfWrite.contains(" Text") && (timeOfWrite.contains("Small") || timeOfWrite.contains("Med") || timeOfWrite.contains("Lar"))){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Decodes a bitmap from the app's private file storage. It returns null if the file is missing
	 * or cannot be opened, and also when BitmapFactory cannot decode the bytes.
	 */
	public static Bitmap getImageFromPhone(String storageName, MyApp app) {
		Bitmap b = null;
		
		try {
			FileInputStream fis = app.openFileInput(storageName);
			b = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			Log.v("wtf", "newsItem try / catch failed while getting image from memory  " + storageName);
		}
		
	    return b;
	}	

	
	/**
	 * Saves bm as a JPEG at quality 85 into app-private storage, replacing any file of the same
	 * name. A null bitmap is logged and nothing is written. If the file cannot be opened, nothing
	 * is written either; the caller gets no error signal.
	 */
	public static void writeImageInternal(Bitmap bm, String storageName, MyApp app){
		
		if(bm == null){
			Log.e("wtf", "passed a null nitmap to writeImageInternal   filename " + storageName);
			return;
		}
					
		FileOutputStream fo = null;
		try {
			fo = app.openFileOutput(storageName, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e1) {
			Log.e("wtf", "in util 523 faile fnf exception " + storageName);
			e1.printStackTrace();
		}
		if(fo != null){
			bm.compress(Bitmap.CompressFormat.JPEG, 85, fo);
			
			try {
				fo.flush();
				fo.close();
			} catch (IOException e) {
				Log.e("wtf", "in util 512 faile io exception");
				e.printStackTrace();
			}		
			
		}
		
		app.getFileStreamPath(storageName);
	}	
	
	/**
	 * Removes a file from app-private storage. deleteFile returns false when the file did not
	 * exist, and that result is only logged.
	 */
	public static void deleteInternalFile(String storageName, MyApp app){

		try {
			
			boolean b = app.deleteFile(storageName);
			
			Log.v("wtf", "success?  " + b);
		} catch (Exception e) {
			Log.v("wtf", "newsItem try / catch failed while saving image to memory  " + storageName);
			e.printStackTrace();
		}		
		
	}		
	
	/**
	 * Downloads and decodes an image synchronously on the calling thread, with no timeout of its
	 * own, unlike getRemoteImage. It returns null for a malformed URL, any IOException, or bytes
	 * that do not decode.
	 */
	public static Bitmap getImageFromServer(String url, MyApp app) {
		Bitmap bmImg = null;
		 
        URL myFileUrl = null;
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e1) {
			Log.v("wtf", "newsItem try / catch failed  while getting remote image tt  " + url);
			e1.printStackTrace();
			return bmImg;
		}
        try {
            HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bmImg = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
        } catch (IOException e) {
			Log.v("wtf", "newsItem try / catch failed  while getting remote image in thread  " + url);
			e.printStackTrace();
        }
		return bmImg;
	}	

	/**
	 * Treats an empty response, or one containing both "Not Found" and "404", as a missing remote
	 * file.
	 */
	public static boolean remoteFileNotFound(String result) {
		if(result.length()<1 || (result.contains("Not Found") && result.contains("404") ) ){
			return true;
		}else{
			return false;
		}
	}
	
	// returns the external free space in MB
	public static float getExternalAvailableSpaceInMB() {

	    long blockSize;
	    long availableBlocks;
	    
	    {
	        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	        blockSize = stat.getBlockSize();
	        availableBlocks = stat.getAvailableBlocks();
	    }

	    // The long product is divided by 1,048,576; for example, 2,560 free blocks of 4,096 bytes
	    // is 10,485,760 bytes, or 10.0 MB.
	    return availableBlocks * blockSize / (1024.0f * 1024.0f);
	}

	// returns the internal free space in MB
	public static float getInternalAvailableSpaceInMB() {

	    long blockSize;
	    long availableBlocks;
	    
	    {
	        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
	        blockSize = stat.getBlockSize();
	        availableBlocks = stat.getAvailableBlocks();
	    }

	    // Same calculation as the external version, but for the data partition.
	    return availableBlocks * blockSize / (1024.0f * 1024.0f);
	}
	
	/**
	 * Deletes fname from the external directory. mkdirs runs first, so the directory gets created
	 * even on a delete. File.delete reports failure through its return value, which is ignored
	 * here, rather than by throwing.
	 */
	public static void deleteExternalFile(String fname){
	    File sdCard = Environment.getExternalStorageDirectory();
	    File dir = new File (sdCard.getAbsolutePath() + sdCardPath);
	    dir.mkdirs();
        File file = new File(dir, fname);
        
        try{
        	file.delete();
        }catch(Exception e){
        	e.printStackTrace();
        }
	}
	
	/**
	 * Writes bm as JPEG quality 85 into the external directory, creating the directory if needed
	 * and overwriting any file of the same name. bm must be non-null; unlike writeImageInternal,
	 * there is no null check here.
	 */
	public static void writeImageExternal(String fname, Bitmap bm, boolean highRes){
	    File sdCard = Environment.getExternalStorageDirectory();
	    File dir = new File (sdCard.getAbsolutePath() + sdCardPath);
	    dir.mkdirs();
        File file = new File(dir, fname);
        
		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		if(fo != null){
			bm.compress(Bitmap.CompressFormat.JPEG, 85, fo);
			
			try {
				fo.flush();
				fo.close();
			} catch (IOException e) {
				Log.e("wtf", "failed to write to external ioexception " + fname);
				e.printStackTrace();
			}			
		}

	}	
	
	/**
	 * Reads fname back from the external directory. BitmapFactory.decodeFile returns null for a
	 * missing or undecodable file, so null covers both cases.
	 */
	public static Bitmap readImageExternal(String fname){
		
		Bitmap bm = null;
		
	    File sdCard = Environment.getExternalStorageDirectory();
	    File dir = new File (sdCard.getAbsolutePath() + sdCardPath);
        
        try{
        	 bm = BitmapFactory.decodeFile(dir.getAbsolutePath()+ "/" + fname);
        }catch(Exception e){
			Log.e("wtf", "error while reading external image");
        }
		return bm;

	}		
	
	
	/**
	 * Serializes o into an app-private file, replacing any earlier file of that name. The whole
	 * object graph must be Serializable; otherwise writeObject throws NotSerializableException,
	 * which is an IOException and is only logged. Closing the object stream also closes the
	 * buffered and file streams under it.
	 */
	public static void writeSerialized(Object o, String storageFileName, MyApp app){
    	
	    OutputStream buffos = null;
		FileOutputStream fos;
		try {
		    fos = app.openFileOutput(storageFileName, Context.MODE_PRIVATE);
			buffos = new BufferedOutputStream(fos, 8192 );
			
	        ObjectOutput oos = null;
	        try {
				oos = new ObjectOutputStream(buffos);
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.v("wtf", "writeSerialized tc 1a fail");
			}
	        
	        try {
				oos.writeObject(o);
				oos.flush();
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.v("wtf", "writeSerialized tc 1b fail");
			} 

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.v("wtf", "writeSerialized tc 1c fail");
		} 
        
	}

	/**
	 * Inverse of writeSerialized. The caller must cast the result. A missing file, a corrupt
	 * stream or an unknown class all give null.
	 */
	public static Object readSerialized(String storageFileName, MyApp app){
		
		Object newO = null;
		
        try {
            //use buffering
        	InputStream is = app.openFileInput(storageFileName);
            InputStream buffer = new BufferedInputStream(is, 4096);
            // The ObjectInputStream constructor reads the stream header at once, so an empty or
            // truncated file already fails here and is caught by the IOException branch below.
            ObjectInput input = new ObjectInputStream ( buffer );
            try{
            	
            	newO = input.readObject();
            }
            finally{
              input.close();
            }
          }  
          catch(ClassNotFoundException ex){
            Log.v("wtf", "readSerialized tc 2 fail");
          }  
          catch(IOException ex){
          }
		
		return newO;
	}

	/**
	 * Uses the free-space figures cached in prefs, not live StatFs values. The 1000 default means
	 * "not measured yet" and so counts as not low. Space is low only when both the external and
	 * the internal figure are below 10 MB.
	 */
	public static boolean isDiskSpaceLow(MyApp app){
		return app.prefs.getFloat(Ut.freeExternalMegs, 1000f) < 10 && app.prefs.getFloat(Ut.freeInternalMegs, 1000f) < 10;
	}
	
	public static void showDiskFullPopup(Context context){
		// One decimal place and at least one integer digit; for example, 9.87 MB shows as 9.9 and
		// 0.4 shows as 0.4.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		nf.setMinimumIntegerDigits(1);
		
		String title = "Low Disk Space";
		String mess = "Your device is running low on storage space. To protect your device, no new images will be downloaded."; 
		mess = mess + "\n\nFree Space";
		// These are fresh StatFs readings, which may differ from the cached prefs values that
		// triggered the popup.
		float externalSpace = Ut.getExternalAvailableSpaceInMB();
		mess = mess + "\nSD Card: " + nf.format(externalSpace) + " MB";
		float internalSpace = Ut.getInternalAvailableSpaceInMB();
		mess = mess + "\ninternal: " + nf.format(internalSpace) + " MB";
		mess = mess + "\n";
		
		new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_popup_disk_full)
		.setTitle(title)
		.setMessage(mess)
		.setNegativeButton("Okay", null)
		.show();		
	}	
	
	/**
	 * Shows a single-button dialog; the button just closes it.
	 */
	public static void showNotification(String title, String mess, Context context){
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(mess)
		.setNegativeButton("Okay", null)
		.show();
	}

	public static void showToast(Context context, String mess) {
		Toast msg = Toast.makeText(context, mess, Toast.LENGTH_SHORT);
		// Centers the toast and halves its default offsets, so it sits near the middle of the
		// screen.
		msg.setGravity(Gravity.CENTER, msg.getXOffset()/2, msg.getYOffset()/2);
		msg.show();
	}
	
	/**
	 * Reads the whole stream into a String. readLine strips line terminators and no separator is
	 * added, so the input lines a and b come back as "ab". The stream is not closed here, and a
	 * read error returns whatever text was read before it.
	 */
	public static String inputStreamToString(InputStream is)
	{
	   BufferedReader rd = new BufferedReader(new InputStreamReader(is), 8192);
	   StringBuilder total = new StringBuilder();
	   String line;
	   try {
	       while ((line = rd.readLine()) != null) {
	           total.append(line);
	       }
	   } catch (IOException e) {
	       e.printStackTrace();
	   } 
	   return total.toString();
	}
	
	/**
	 * Sends the pairs as HTTP headers, not as query parameters, on a GET to the fixed servlet
	 * address. The request runs on a worker thread, and the caller polls every 100 ms for up to 15
	 * s. It returns "timeOut" if the worker is still running, an empty string if the request
	 * failed, or else the response body.
	 */
	public static String getFromTomcat(final List<NameValuePair> nameValuePairs) {    

		final StringBuilder sb = new StringBuilder();
		
		Thread th = new Thread(new Runnable() {
			
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet("http://namethat.example:8080/NameThatServlet/NameThatServlet");
				
				for(NameValuePair vp : nameValuePairs){
					httpGet.setHeader(vp.getName(), vp.getValue());
				}
				HttpResponse response = null;
				try {
					response = httpclient.execute(httpGet);
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if(response != null){
					try {
						String respStr = Ut.inputStreamToString(response.getEntity().getContent());
						sb.append(respStr);
					}catch (IllegalStateException e) {
						Log.e("wtf", "illegal state exception in httpget");
						e.printStackTrace();
					} catch (IOException e) {
						Log.e("wtf", "ioexception in httpget");
						e.printStackTrace();
					}
				}else{
					Log.e("wtf", "response was null in httpget");
				}
			}
		});
		th.start();
		long t0 = System.currentTimeMillis();
		int timeOut = 15000;
		// sb is read only after isAlive() reports false. Thread termination happens-before that
		// check returns false, so the worker's append is visible to this thread.
		while(th.isAlive() && System.currentTimeMillis() <  t0 + timeOut){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
		String result = "timeOut";
		if(!th.isAlive()){
			result = sb.toString();
		}
		return result;
		
    }	
	
	
	/**
	 * POST counterpart of getFromTomcat: the pairs go in a form-encoded body. Every exception is
	 * swallowed, so a failed request returns an empty string, and a request still running after 15
	 * s returns "timeOut".
	 */
	public static String postToTomcat(final List<NameValuePair> nameValuePairs) {    
	
		final StringBuilder sb = new StringBuilder();
		
		Thread th = new Thread(new Runnable() {
			
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("http://namethat.example:8080/NameThatServlet/NameThatServlet");
				
				
				try {
					HttpEntity he = new UrlEncodedFormEntity(nameValuePairs);
					httppost.setEntity(he);
			    	HttpResponse response = httpclient.execute(httppost);
					String respStr = Ut.inputStreamToString(response.getEntity().getContent());
					sb.append(respStr);
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}
			}
		});
		th.start();
		long t0 = System.currentTimeMillis();
		int timeOut = 15000;
		while(th.isAlive() && System.currentTimeMillis() <  t0 + timeOut){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
		String result = "timeOut";
		if(!th.isAlive()){
			result = sb.toString();
		}
		return result;
    }		
	
	/**
	 * Returns true (ignore this click) when less than minTime ms have passed since
	 * timeOfLastUserDownloadFile. For example, with minTime 2000, a last download at 10,000 and
	 * now at 11,500, 10,000 + 2000 = 12,000 > 11,500, so the click is ignored. The stored
	 * timestamp is only read here; the caller must update it. The warning dialog is shown at most
	 * 15 times over the app's lifetime, counted in prefs.
	 */
	public static boolean detectRapidClicksByUser(Context context, MyApp app, int minTime, boolean showNotifications) {
		boolean shouldBail = false;
		
		long ct = System.currentTimeMillis();
		long prevTime = app.prefs.getLong(Ut.timeOfLastUserDownloadFile, 0);
		if(prevTime + minTime > ct){
			int timesWarnedAboutRapidClicks = app.prefs.getInt("timesWarnedAboutRapidClicks", 0);
			if(timesWarnedAboutRapidClicks < 15  && showNotifications){
				Ut.showNotification("Rapid clicks detected", "Trying to download too many files at once could easily use all of the memory and crash the app.  To prevent this, your extra clicks have been ignored.", context); 
				app.prefs.edit().putInt("timesWarnedAboutRapidClicks", timesWarnedAboutRapidClicks+1).commit();
			}
			shouldBail = true;
		}
		return shouldBail;
	}
	
	/**
	 * Returns true when a user-started download may go ahead; shouldBail holds the opposite value
	 * and is flipped at the return. The checks run in this order: the downloads-enabled setting,
	 * click throttling, an offline hint, then low disk space. Only the disk-space check and the
	 * two earlier checks can block the download.
	 */
	public static boolean shouldStartDownloadByUser(Context context, MyApp app, int minTime, boolean showNotifications) {
		boolean shouldBail = true;
		
		boolean downloadImagesEnabled = app.prefs.getBoolean("downloadImagesEnabled", true);
		
		if(downloadImagesEnabled){
			shouldBail = detectRapidClicksByUser(context, app, minTime, showNotifications);
			if(!shouldBail){
				// A latest failure more than 30 s after the latest success suggests no connection.
				// This only shows a toast; the download still proceeds.
				if(app.prefs.getLong(Ut.timeOfLastDownloadSuccess, 0) + 30000 <  app.prefs.getLong(Ut.timeOfLastDownloadFail, 0)){
					if(showNotifications){
						Ut.showToast(context, "It looks like you may not have an internet connection. The request may fail.");
					}
				}
				boolean isDiskSpaceLow = Ut.isDiskSpaceLow(app);
				if(isDiskSpaceLow){
					shouldBail = true;
					if(showNotifications){
						Ut.showDiskFullPopup(context);
					}
				}
			}
		}else{
			shouldBail = true;
			if(showNotifications){
				Ut.showNotification("", "You have disabled image downloads. Go to the settings screen to change", context);
			}
		}
		
		return !shouldBail;
	}	
	
	/**
	 * Shows a Yes/No dialog and reports the choice to handler as a Message whose obj is the prefix
	 * with "_yes" or "_no" added; for example, prefix "reset" gives "reset_yes".
	 * setCancelable(false) stops the back button from dismissing the dialog, so the only way out
	 * is one of the two buttons.
	 */
	public static void showBooleanAlertPrompt(String message, Activity act, final Handler handler, final String handlerPrefix){
		final AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(message)
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		           Message msg = handler.obtainMessage();
		           msg.obj = handlerPrefix + "_yes";
	    		   handler.sendMessage(msg);	
		           dialog.dismiss();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		           Message msg = handler.obtainMessage();
		           msg.obj = handlerPrefix + "_no";
	    		   handler.sendMessage(msg);	
		           dialog.dismiss();
		           }
		       });
		final AlertDialog alert = builder.create();
		alert.show();
	} 
	
	/**
	 * Reads a raw resource into text, keeping only lines longer than one character, each followed
	 * by "\n". The buffer is presized to 131072 chars. The read timestamp is stored before
	 * reading, so it is updated even if the read fails partway.
	 */
	public static String readFileFromRaw(MyApp app, int fid) {
		app.prefs.edit().putLong("lastTimeReadCatsAndUrlsAndImagesFromRaw", System.currentTimeMillis()).commit();
		StringBuilder sb = new StringBuilder(131072);
		InputStream in = app.getResources().openRawResource(fid);  
		if (in != null) {  
			InputStreamReader input = new InputStreamReader (in);
			BufferedReader buffreader = new BufferedReader (input);
			String line;
			try {
				while (( line = buffreader.readLine()) != null) {
					if(line.length() > 1){
						sb.append(line + "\n");
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}  
			
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}  
		}
		return sb.toString();
	}
	
	
	/**
	 * Decides whether to show an ad, and never does in the paid or gift version. A single random
	 * draw is tested against two windows, and either one can trigger the ad: more than minTime2 ms
	 * since the last show with the draw below perc2, or more than minTime1 ms with the draw below
	 * perc1. With the defaults (150,000 ms, 1,500,000 ms and 0.5 for each), a last show 200,000 ms
	 * ago and a draw of 0.3 gives true. "close" is matched without regard to case; any other value
	 * uses the open percentages. The last-show time is only read here, so the caller must record
	 * it.
	 */
	public static boolean showAppBrain(String openOrClose, MyApp app){
		boolean r = false;

		if(app.prefs.getBoolean("isPaidVersion", false) == false && app.prefs.getBoolean(Ut.isGiftVersion, false)==false){
			boolean bugged = false;
			double ran = Math.random();
			// Defaults: 1500 * 100 = 150,000 ms and 1500 * 1000 = 1,500,000 ms.
			int minTime1 = app.prefs.getInt("min_time_between_appbrain_show1", 1500 * 100);
			int minTime2 = app.prefs.getInt("min_time_between_appbrain_show2", 1500 * 1000);
			if(openOrClose.equalsIgnoreCase("close")){
				
				float closePerc1 = app.prefs.getFloat("appbrain_close_perc1", .5f);
				float closePerc2 = app.prefs.getFloat("appbrain_close_perc2", .5f);
				
				long ct = System.currentTimeMillis();
				if(app.prefs.getLong(Ut.timeOfAppbrainLastShow, 0) + minTime2 < ct && ran < closePerc2){
					bugged = true;
				}
				if(app.prefs.getLong(Ut.timeOfAppbrainLastShow, 0) + minTime1 < ct && ran < closePerc1){
					bugged = true;
				}

			}else{
				float openPerc1 = app.prefs.getFloat("appbrain_open_perc1", .5f);
				float openPerc2 = app.prefs.getFloat("appbrain_open_perc2", .5f);
				long ct = System.currentTimeMillis();
				if(app.prefs.getLong(Ut.timeOfAppbrainLastShow, 0) + minTime2 < ct && ran < openPerc2){
					bugged = true;
				}
				if(app.prefs.getLong(Ut.timeOfAppbrainLastShow, 0) + minTime1 < ct && ran < openPerc1){
					bugged = true;
				}
			}
			
			if(bugged){
				r = true;
			}
		}
		return r;
	}
	
		    /**
		     * Turns the id into a checksum: dashes are removed and letters lowercased, then each
		     * hex digit adds its value (0 to 15) and any other character adds 0. Digits at
		     * positions 3, 6, 9 and so on are tripled first; position 0 never is. For example,
		     * "0001" gives 1 * 3 = 3, and "a-1" becomes "a1", giving 10 + 1 = 11.
		     */
		    public static int getCode(String dev_id){
		    	int code = 0;
		    	String did = dev_id.trim().replaceAll("-", "").toLowerCase();
		    	
		    	for(int i=0; i<did.length(); i++){
		    		char c = did.charAt(i);
		    		int val = 0;
		    		if(c == '0'){val = 0;}
		    		else if(c == '1'){val = 1;}
		    		else if(c == '2'){val = 2;}
		    		else if(c == '3'){val = 3;}
		    		else if(c == '4'){val = 4;}
		    		else if(c == '5'){val = 5;}
		    		else if(c == '6'){val = 6;}
		    		else if(c == '7'){val = 7;}
		    		else if(c == '8'){val = 8;}
		    		else if(c == '9'){val = 9;}
		    		else if(c == 'a'){val = 10;}
		    		else if(c == 'b'){val = 11;}
		    		else if(c == 'c'){val = 12;}
		    		else if(c == 'd'){val = 13;}
		    		else if(c == 'e'){val = 14;}
		    		else if(c == 'f'){val = 15;}
		    		
		    		if(i > 0  && i%3 == 0){
		    			val = val*3;
		    		}
		    		code += val;
		    	}
		    	return code;
		    }	
		    		
	
}
