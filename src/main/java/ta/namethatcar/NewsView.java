package ta.namethatcar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class NewsView extends LinearLayout implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener{

	boolean debug = false;
	NewsViewTimer timer;
	Thread timerThread;
	Context context;
	MyApp app;
	TextView backButton;
	TextView minButton;
	ImageView iv;
	TextView textView;
	NewsItem currentNewsItem;
	LinkedList<NewsItem> previousList;
	private ArrayList<NewsItem> newsItems;
	float totalWeightPointsInList = 0;
	LinearLayout clickableLL;

	/**
	 * A Handler made with no arguments is bound to the looper of the thread that creates it.
	 * Messages from the timer and from the download thread are handled there, one at a time.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String mess = (String) msg.obj;
			if (mess.equalsIgnoreCase("change")){
				pickNext();
				setNewsItem();
			}
			else if (mess.equalsIgnoreCase("downloadedImage")){
				popItems();
			}
			else if (mess.equalsIgnoreCase("newschanged")){
				Log.v("wtf", "news changed!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				popItems();
			}
		}
	};

	@Override
	public void invalidate(){
		if (currentNewsItem != null){

			Bitmap bm = null;
			// Only items that popItems found on the device are marked "internal". Any other item
			// shows no image.
			if (currentNewsItem.hasImage && currentNewsItem.imageLocation.equals("internal")){
				//load the downloaded image from internal storage
				bm = Ut.getImageFromPhone(currentNewsItem.fileName, app);
			}
			iv.setVisibility(View.GONE);
			if (bm != null){
				iv.setVisibility(View.VISIBLE);
				iv.setImageBitmap(bm);
			}
			textView.setText(currentNewsItem.text);

			//work out the space the text can take, for scaling purposes.
			Display display = ((Activity) this.getContext()).getWindowManager().getDefaultDisplay();
			int height = display.getHeight() - app.prefs.getInt("topHeight", 0);
			int width = display.getWidth();

			int adHeight = 75;
			if (((Menu)context).adHolder != null){
				adHeight = ((Menu)context).adHolder.getHeight();
			}

			

			float tvWidth;
			float tvHeight;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				tvWidth = width * 0.4205f;
				tvHeight = height * 0.4f;
				// The ad area is only taken out for the free version when not sleeping. It is
				// scaled by the same fraction as the height.
				if (!app.prefs.getBoolean("sleeping", false) && !app.prefs.getBoolean(Ut.isPaidVersion, false) && !app.prefs.getBoolean(Ut.isGiftVersion, false)){
					tvHeight -= (adHeight *0.4f);
				}
			}
			else{
				tvWidth = width * 0.812f;
				tvHeight = height * 0.2316f;
				if (!app.prefs.getBoolean("sleeping", false) && !app.prefs.getBoolean(Ut.isPaidVersion, false) && !app.prefs.getBoolean(Ut.isGiftVersion, false)){
					tvHeight -= (adHeight *0.2316f);
				}
			}
			if (bm != null){
				//if it has an image then the text view gets less width
				tvWidth = tvWidth * 0.5833f;
			}
				
			//reset the flip time based on how much text there is
			int baseFlipTime = app.prefs.getInt("newsRefreshRate", 6000);
			int numWords = textView.getText().toString().split(" ").length;
			int millisPerWord = 180;
			int millisPerChar = 20;
			// For example, base 6000 with 20 words and 100 characters gives 6000 + 3600 + 2000 =
			// 11600 ms.
			int adjustedFlipTime = baseFlipTime + numWords*millisPerWord + textView.getText().toString().length()*millisPerChar;
			timer.setFlipTime(adjustedFlipTime);
			
					
			//scale the text to fit the space.
			String text = textView.getText().toString();
			float ts = Ut.scaleTextMultiLine(
					this.getContext(), text, 
					(int) tvWidth, (int) tvHeight,
					5, (5000), 0.96f, 0.955f, 1f/512f, 0, false);
			textView.setTextSize(ts);

			setMinOrMax();
		}
		super.invalidate();
		return;
	}

	public NewsView(Context context, MyApp myApp) {
		super(context);

		if (debug)Log.v("wtf", "newsview constructor was called ************");
		this.app = myApp;
		app.prefs.registerOnSharedPreferenceChangeListener(this);
		this.context = context;

		previousList = new LinkedList<NewsItem>();
		// This fills newsItems and the weight total, which pickNext needs at the end of the
		// constructor.
		popItems();

		//load the image and textviews into this linearlayout.
		((LayoutInflater) app.getBaseContext().getSystemService(
		Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.news, this);

		minButton = (TextView) this.findViewById(R.id.newsMinimizer);
		minButton.setOnClickListener(this);
		
		if (!myApp.prefs.getBoolean(Ut.isPaidVersion, false) && 
				!myApp.prefs.getBoolean(Ut.isGiftVersion, false)){
			minButton.setVisibility(View.GONE);
		}

		backButton = (TextView) this.findViewById(R.id.backTextView);
		backButton.setOnClickListener(this);

		clickableLL = (LinearLayout) this.findViewById(R.id.newsClickableLL);
		clickableLL.setOnClickListener(this);

		iv = (ImageView) this.findViewById(R.id.imageViewNews);
		textView = (TextView) this.findViewById(R.id.textViewNews);

		timer = new NewsViewTimer(handler, this);
		timerThread = new Thread(timer);
		// The timer posts to the handler, so its "change" messages wait until this thread's looper
		// runs them.
		timerThread.start();

		pickNext();
		setNewsItem();
	}

	/**
	 * Picks a news item from the list and puts it in the previous list.
	 */
	public void pickNext(){
		if (debug) Log.v("wtf", "newsview pivkNext() called");

		if (app.prefs.getBoolean("newsIsShowing", true) == false){
			
			//reopen the news three hours after it was minimized
			long delay = 1000L * 60 * 180;
			// 180 minutes is three hours. Reopening also clears previousTen so that recent items
			// are not penalised afterwards.
			if (app.prefs.getLong("timeOfNewsMin", 0) + delay <= System.currentTimeMillis()){
				//reset the previous ten list.
				app.prefs.edit().putBoolean("newsIsShowing", true).commit();
				app.prefs.edit().putString("previousTen", "").commit();
				setMinOrMax();
			}
		}

		
		
		//now and then free up some space
		if (Math.random() < 0.01){
			String newsStr = app.prefs.getString("news", "");
			//just careful that we don't delete all, if the news isn't loaded for some reason
			if (newsStr.length() > 10){
				for (int i=0; i<app.fileList().length;i++){
					String fn = app.fileList()[i];
					if (fn.contains("Icon.") && !newsStr.contains(fn)){
						Ut.deleteInternalFile(fn, app);
					}
				}
			}
		}

		if (newsItems.size() != 0){
			//pick a weighted random item
			NewsItem item = null;
			while(true){
				// The roll is a whole number in [0, total). The ranges include both ends, so a
				// roll on a boundary goes to the earlier item. With weights 3 and 5, a roll of 3
				// picks the first item.
				int ranWeight = (int) (Math.random() * (totalWeightPointsInList));
				float sum = 0;
				boolean reroll = false;

				//walk the cumulative weights until the roll falls in an item's range.
				for (int i=0; i<newsItems.size(); i++){
					NewsItem candidate = newsItems.get(i);

					//an item whose image isn't ready yet nearly always forces a new roll
					if (!candidate.isReady && ranWeight >= sum && ranWeight <= sum + candidate.weight && Math.random() < 0.999){
						reroll = true;
						break;
					}
					//if this range contains the roll then take it.
					if (ranWeight >= sum && ranWeight <= sum + candidate.weight){
						item = candidate;
						break;
					}
					else {
						//sum needs to be incremented by the current weight point.
						sum += candidate.weight;
					}
				}
				if (reroll){
					continue;
				}

				//items shown recently are rolled again with a chance that is higher
				//the more recently they were shown.
				int previousTenInd = -1;
				ArrayList<String> previousTen = getPreviousTen();
				//check if the last ten shown contained this one.
				for (int i=0; i<previousTen.size(); i++){
					if (item.text.equals(previousTen.get(i))){
						previousTenInd = i;
					}
				}

				//keep it if it wasn't shown recently or it survived the re-roll chance
				if (
						previousTenInd <= -1 || !(
						
						(previousTenInd == 9 && Math.random() < 0.97) || 
						(previousTenInd == 8 && Math.random() < 0.9) || 
						(previousTenInd == 7 && Math.random() < 0.8) ||
						(previousTenInd == 6 && Math.random() < 0.7) ||
						(previousTenInd == 5 && Math.random() < 0.6) ||
						(previousTenInd == 4 && Math.random() < 0.5) ||
						(previousTenInd == 3 && Math.random() < 0.4) ||
						(previousTenInd == 2 && Math.random() < 0.3) ||
						(previousTenInd == 1 && Math.random() < 0.2) ||
						(previousTenInd == 0 && Math.random() < 0.1) ||
						
						//don't repeat the last shown item when there is another one
						(previousList.size() != 0 && previousList.getLast().equals(item) && newsItems.size() >= 2)
				)){
					break;
				}
			}
			// previousList is the back-button history, capped at 10 by limitListSize.
			previousList.add(item);
			
			

			limitListSize();
		}
	}

	/**
	 * Keeps track of the last 10 shown news items.
	 * @return the texts of the last shown items, oldest first
	 */
	private ArrayList<String> getPreviousTen(){
		ArrayList<String> sal = new ArrayList<String>();
		// Entries are joined with ":--:", so a news text containing that separator would split
		// into extra entries.
		String[] sa = app.prefs.getString("previousTen", "1:--:2:--:3:--:4:--:5:--:6:--:7:--:8:--:9:--:10").split(":--:");
		for (int i=0; i<sa.length; i++){
			sal.add(sa[i]);
		}

		return sal;
	}

	/**
	 * Saves the current list.
	 * @param sal
	 */
	private void setPreviousTen(ArrayList<String> sal){
		StringBuilder sb = new StringBuilder(1024);
		for (int i=0; i<sal.size(); i++){
			String s = sal.get(i);
			sb.append(s);
			if (i < sal.size() - 1){
				sb.append(":--:");
			}
		}
		app.prefs.edit().putString("previousTen", sb.toString()).commit();
	}


	public void limitListSize(){
		while (previousList.size() > 10){
			previousList.removeFirst();
		}
	}

	public void setNewsItem(){

		if (previousList.size() != 0){
			currentNewsItem = previousList.getLast();
			ArrayList<String> previousTen = getPreviousTen();
			previousTen.add(currentNewsItem.text);
			// Only the newest 10 are kept, dropped from the front.
			while (previousTen.size() > 10){
				previousTen.remove(0);
			}
			setPreviousTen(previousTen);

			
			invalidate();
		}
	}

	public void popItems(){
		if (debug)Log.v("wtf", "popNewsItems called");
		//one news item per line, its fields separated by "::".
		//then check whether each item's image is already on the device.
		ArrayList<NewsItem> tempItems = new ArrayList();
		// One item per line. Lines of one character or less after trimming are skipped.
		String[] sa = app.prefs.getString("news", Ut.getFirstNews()).split("\n");
		float tempTotalWeightPoints = 0;
		for (int i=0; i<sa.length; i++){
			String line = sa[i];
			line = line.trim();
			if (line.length() > 1){
				NewsItem item = new NewsItem(line, app, debug);
				tempItems.add(item);
				tempTotalWeightPoints += item.weight;
			}
		}
		// The items are built in temporaries and then assigned together, so the list and its
		// weight total stay paired.
		totalWeightPointsInList = tempTotalWeightPoints;
		newsItems = tempItems;

		for (NewsItem newsItem : newsItems){
			if (newsItem.hasImage != false){

				try{
					FileInputStream fis = app.openFileInput(newsItem.fileName);
					try{
						// An image is ready only if its file exists and has bytes available. A
						// missing or unreadable file leaves it not ready.
						if (fis.available() > 0){
							newsItem.isReady = true;
							newsItem.imageLocation = "internal";
						}
						fis.close();
					}catch (IOException e) {

					}
				}catch(FileNotFoundException e) {

				}
			}
			else{
				newsItem.isReady = true;
			}
		}

		//download missing images at most once a minute.
		if (app.prefs.getLong("lastTimeDownloadNewsImages", 0) + (1000 * 60) < System.currentTimeMillis()){
			Thread th = new Thread(new Runnable(){
				public void run()
				{
					//highest weights first, with a little randomness
					TreeMap<Double, String> weightMap = new TreeMap<Double, String>();
					for (NewsItem newsItem : newsItems){
						if (newsItem.isReady == false && newsItem.hasImage != false )	{
							// The key is negated so ascending TreeMap order gives the highest
							// weight first. The random part keeps equal weights from sharing one
							// key.
							weightMap.put(-(newsItem.weight + Math.random()), newsItem.fileName);
						}
					}
					List<String> filesToDownload = new ArrayList<String>();
					for (Double key : weightMap.keySet()){
						filesToDownload.add(weightMap.get(key));
					}

					//remember when we last downloaded
					if (filesToDownload.size() > 0){
						app.prefs.edit().putLong("lastTimeDownloadNewsImages", System.currentTimeMillis()).commit();
					}


					for (String fn : filesToDownload){
						Bitmap bm = Ut.getImageFromServer(app.getResources().getString(R.string.url_news_image_dir) + fn, app);
						Ut.writeImageInternal(bm, fn,  app);
						try {
							// Each download is followed by a 3.5 s pause and a "downloadedImage"
							// message, which runs popItems again to mark the new file ready.
							Thread.sleep(3500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						Message msg = handler.obtainMessage();
						msg.obj = "downloadedImage";
						handler.sendMessage(msg);
					}
				}
			});
			th.start();
		}
	}

	public void setMinOrMax(){
		LinearLayout newsHolder = ((Menu)context).newsHolder;
		if (app.prefs.getBoolean("newsIsShowing", true)){

			float topAmount = 30;
			// With a height of 0, the weight sets the share. It is 30 (26 in landscape) when open
			// and 7.5 (6.5) when minimised.
			LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					0, topAmount);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				topAmount = 26;
				params = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						0, topAmount);
				
			}

			newsHolder.setLayoutParams(params);

			backButton.setVisibility(View.VISIBLE);

			if (currentNewsItem != null && currentNewsItem.hasImage){
				iv.setVisibility(View.VISIBLE);
			}
			textView.setVisibility(View.VISIBLE);
			if (!app.prefs.getBoolean(Ut.isPaidVersion, false) && 
					!app.prefs.getBoolean(Ut.isGiftVersion, false)){
				//nothing yet...
			}
			minButton.setText("x");
		}
		else{
			float topAmount = 7.5f;
			LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					0, topAmount);
			
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				topAmount = 6.5f;
				params = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						0, topAmount);
				
				
			}
			newsHolder.setLayoutParams(params);

			backButton.setVisibility(View.GONE);
			iv.setVisibility(View.GONE);
			textView.setVisibility(View.GONE);
			if (!app.prefs.getBoolean(Ut.isPaidVersion, false)){
			}

			minButton.setText("^");
		}
	}

	@Override
	public void onClick(View v) {

		if (v==minButton){
			if (app.prefs.getBoolean("newsIsShowing", true)){
				//minimize it and remember when
				app.prefs.edit().putBoolean("newsIsShowing", false).commit();
				app.prefs.edit().putLong("timeOfNewsMin", System.currentTimeMillis()).commit();
			}
			else{
				app.prefs.edit().putBoolean("newsIsShowing", true).commit();
			}
			setMinOrMax();
		}
		else if (v == backButton){
			// With more than one item in the history, back shows the previous one. Otherwise a new
			// item is picked.
			if (previousList.size() > 1){
				previousList.removeLast();
			}
			else {
				if (previousList.size() > 0){
					previousList.removeLast();
				}
				pickNext();
			}
			setNewsItem();
			// This restarts the flip countdown so the chosen item gets its full time.
			timer.resetTime();
			
			//to keep track of it.
			if (app.prefs.getString(Ut.reportingVerbosities,"").contains("21")){
				String mess = "newsView back pressed";
				app.report(mess, app.prefs.getInt("sizeToFlush", 10) * 2);
			}
		}

		else if (v == clickableLL){
			//reopen it if it was minimized
			if (app.prefs.getBoolean("newsIsShowing", true) == false){
				app.prefs.edit().putBoolean("newsIsShowing", true).commit();
				setMinOrMax();
			}

			//else if we have news, open its link
			else if (previousList.size() > 0){
				String urlStr = previousList.getLast().linkUrl;
				// "none" marks an item without a link.
				if (!urlStr.equals("none")){
					
					String marketMode = app.getResources().getString(R.string.mode_market);
					
					// gplay opens http or market links, amazon opens only http links, and nook
					// opens only "ean=" links, with spaces removed.
					if (marketMode.contains("gplay") && 
							(urlStr.contains("http") || urlStr.contains("market")) ){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(urlStr));
						getContext().startActivity(intent);
					}
					else if (marketMode.equals("amazon") && 
							urlStr.contains("http")){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(urlStr));
						getContext().startActivity(intent);
					}
					else if (marketMode.equals("nook")){
						if (urlStr.startsWith("ean=")){
							String ean = urlStr.replace("ean=", "").replaceAll(" ", "");
							Intent intent = new Intent();
							intent.setAction("com.bn.sdk.shop.details");
							intent.putExtra("product_details_ean", ean);
							getContext().startActivity(intent);
						}
					}
						
					//to keep track of it.
					if (app.prefs.getString(Ut.reportingVerbosities,"").contains("22")){
						String mess = "clicked news item " + previousList.getLast().text;
						app.report(mess, app.prefs.getInt("sizeToFlush", 10) * 2);
					}
				}
			}
		}
	}


	public void pause() {
		timer.pause();
	}
	public void unPause() {
		timer.unPause();
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("currentlyShowningAd")){
			//redraw, the space for the text changes with the ad
			postInvalidate();
		}
		else if (key.equals("news")){
			// A news change goes through the handler, so popItems runs on the handler's thread.
			Message msg = handler.obtainMessage();
			msg.obj = "newschanged";
			handler.sendMessage(msg);
		}
	}


}
