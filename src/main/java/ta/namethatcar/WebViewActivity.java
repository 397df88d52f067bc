/*
 * Shows a web page in a WebView, starting from the "url" extra and following links inside the same
 * view. lastUrl always holds the most recent address. initializeUI runs on creation and after
 * every configuration change: it inflates the layout again and reloads lastUrl, so after rotation
 * the page shown is the last one visited. The app's shared ad view is attached to adHolder on
 * resume and detached on pause. Resumes and followed links are reported to the app when the
 * reporting verbosity codes "05" and "06" are set.
 */
package ta.namethatcar;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class WebViewActivity extends Activity {
	String lastUrl;
	private WebView webView;
	LinearLayout adHolder;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Without extras, lastUrl stays null.
		if (extras != null) {
			lastUrl = extras.getString("url"); 
		}
		setContentView(R.layout.webview);
		initializeUI();

	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Inflating the layout again creates a new WebView, so back history is lost and only
		// lastUrl is reloaded.
		setContentView(R.layout.webview);
		initializeUI();
	}


	public void initializeUI() {
		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(lastUrl);
		HelloWebViewClient helloWebViewClient = new HelloWebViewClient();
		webView.setWebViewClient(helloWebViewClient); 
		
		adHolder = (LinearLayout) findViewById(R.id.adHolder);
		getApp().getAdMan(this).setNewParent(this);
		adHolder.addView(getApp().getAdMan(this).adHolder);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		getApp().getAdMan(this).setNewParent(this);
		adHolder.addView(getApp().getAdMan(this).adHolder);
		
		getApp().unPause(); getApp().currentActivity = "webView";
		
		// The verbosity string is checked for the substring "05"; its default "" turns reporting
		// off, and sizeToFlush defaults to 10.
		if (getApp().prefs.getString(Ut.reportingVerbosities, "").contains("05")) {
			String mess = "webView onResume()";
			getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
		}
		if (getApp().prefs.getBoolean("efa", false)) {
			getApp().getAdMan(this).seeIfIncrementForLongEnoughCc();
		}
	}
	@Override
	protected void onPause() {
		// An Android view can have only one parent, so the shared ad view is detached here so that
		// it can be attached elsewhere.
		adHolder.removeAllViews();
		super.onPause();
		getApp().pause();
	}

	private MyApp getApp() {
		return (MyApp) getApplication();
	}

	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (getApp().prefs.getString(Ut.reportingVerbosities, "").contains("06")) {
				String mess = "webView url: "+url;
				getApp().report(mess, getApp().prefs.getInt("sizeToFlush", 10));
			}
			
			lastUrl = url;
			view.loadUrl(url);
			return true;
		}
	}
}
