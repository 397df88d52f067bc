/*
 * Shows one stored image, named by the "passedFileName" intent extra, and lets the user give it
 * stars, mark it accurate or inaccurate, and give a reason when it is inaccurate. onCreate and
 * onConfigurationChanged both inflate the layout and call initializeUI, which binds the views and
 * registers this activity as their listener. onClick checks the input, builds one space-separated
 * "rate" line and hands it to the app's report before closing. onResume and onPause forward to the
 * app's unPause and pause.
 */
package ta.namethatcar;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

public class RateImage extends Activity implements View.OnClickListener, 
CompoundButton.OnCheckedChangeListener, RatingBar.OnRatingBarChangeListener, TextWatcher{
	
	ImageView imageView;
	RatingBar ratingBar;
	Button submitButton;
	Button cancelButton;
	CheckBox verifyCheckBox,inaccurateCheckBox;
	EditText editText;
	/**
	 * Keys both the image lookup and the saved draft reason under "rating" plus this name.
	 */
	String fname;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Inflating again gives fresh widgets, so stars and checkbox ticks are lost; only the
		// reason text comes back, from prefs.
		setContentView(R.layout.rate_image);
		initializeUI();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_image);
		 fname = (String) this.getIntent().getExtras().get("passedFileName");
		Log.v("wtf","rateImage onCreate()  passedFileName is : " + fname);
		initializeUI();
	}
	
	
	
	public void initializeUI() {
		TextView title = (TextView) findViewById(R.id.rateImageTextViewTitle);
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		// The title is sized to fit 94% of the display width, and both checkbox labels use 89% of
		// that size.
		float ts = Ut.scaleTextSingleLine(this, title.getText().toString(),(int)(width*.94),1000,5,5000,1,1,.125f,0,false);
		title.setTextSize(ts);
		imageView = (ImageView) findViewById(R.id.imageViewRateImage);  
		verifyCheckBox = (CheckBox) findViewById(R.id.checkBoxRateAccurate );
		verifyCheckBox.setOnCheckedChangeListener(this);
		verifyCheckBox.setTextSize(ts * .89f);
		inaccurateCheckBox = (CheckBox) findViewById(R.id.checkBoxRateInaccurate );
		inaccurateCheckBox.setOnCheckedChangeListener(this);
		inaccurateCheckBox.setTextSize(ts*.89f);
		ratingBar = (RatingBar) findViewById(R.id.ratingBarRateImage);
		ratingBar.setOnRatingBarChangeListener(this);
		editText = (EditText) findViewById(R.id.editTextRateImage);
		editText.addTextChangedListener(this);
		// On a newly inflated layout the box is unchecked, so the reason field starts hidden.
		if(!inaccurateCheckBox.isChecked()) {
			editText.setVisibility(View.GONE);
		}
		editText.setHint("Please say why. Please do not do this if you are not certain.");
		// Restoring the draft fires afterTextChanged, which just writes the same value back.
		editText.setText(this.getApp().prefs.getString("rating" + fname, ""));
        submitButton = (Button) findViewById(R.id.buttonRateImageSubmit);
        submitButton.setOnClickListener(this); 
        cancelButton = (Button) findViewById(R.id.buttonRateImageCancel);
        cancelButton.setOnClickListener(this);
        Drawable drawable = this.getApp().getdb().imageMan.getImage(fname);
		imageView.setImageDrawable(drawable);
	}

	@Override
	public void onClick(View v) {
		if(v==submitButton) {
			// Example: file "a.jpg", 3.5 stars, inaccurate with reason "wrong model" gives "rate
			// a.jpg rating=3 inaccurate=true wrong model ", since the int cast drops half stars.
			String messageForServer = "rate " + fname + " ";
			if (ratingBar.getRating() != 0) {
				messageForServer += "rating=" + (int) ratingBar.getRating() + " ";
			}
			if(verifyCheckBox.isChecked())
				messageForServer += "verify=true " ;
			if(inaccurateCheckBox.isChecked()) {
				messageForServer += "inaccurate=true ";
				messageForServer += editText.getText().toString() + " ";
			}
			// A reason under 7 characters blocks submission; this is checked before the "didn't
			// vote" case, and zero stars with no tick counts as no vote.
			if(inaccurateCheckBox.isChecked() && editText.getText().toString().length()<7)
				Ut.showNotification("Error", "Please explain why this image is inaccurate.", this);
			else if(!inaccurateCheckBox.isChecked() && 
					!verifyCheckBox.isChecked() && ratingBar.getRating()==0) {
				Ut.showNotification("Error", "You didn't vote.  " +
						 "If you do not wish to vote, just press cancel.", this);				
			} else  {
				// Integer division: with the default "sizeToFlush" of 10 this passes 0, whereas
				// onResume passes the full value.
				this.getApp().report(messageForServer, this.getApp().prefs.getInt("sizeToFlush", 10)/20);
				Ut.showToast(this, "Thank You");
				try {
		            Thread.sleep(200);
		        } catch (InterruptedException e) {
		            e.printStackTrace();
		        }
				finish();				
			}
		} else if (v== cancelButton) {
			finish();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton bv, boolean isChecked) {
		// The two boxes exclude each other; the setChecked call re-enters this listener with
		// isChecked false, and for the inaccurate box that hides the reason field again.
		if(bv == verifyCheckBox) {
			Log.v("wtf", "verify ch " + isChecked);
			if(isChecked) {
				inaccurateCheckBox.setChecked(false);
				editText.setVisibility(View.GONE);
			}
		} else  if( bv== inaccurateCheckBox) {
			Log.v("wtf", "inacc ch " + isChecked);
			if(!isChecked) {
				editText.setVisibility(View.GONE);
			} else {
				editText.setVisibility(View.VISIBLE);
				verifyCheckBox.setChecked(false);
			}
		}
			
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		if(ratingBar == this.ratingBar) 
			Log.v("wtf", "rating is " + rating);
		
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Each edit is committed to prefs at once, so the reason outlives rotation or leaving the
		// screen.
		if(s == editText.getText()) {
			String text = editText.getText().toString();
			Log.v("wtf", "text is " + text);
			this.getApp().prefs.edit().putString("rating" + fname, text).commit();

		}

		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	
	}

	
	@Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getApp().getAdMan(this).setNewParent(this);
    	getApp().currentActivity = "rateImage";
    	this.getApp().unPause();
    	// Reports the resume only when the verbosity pref string contains "05".
    	if (getApp().prefs.getString(Ut.reportingVerbosities, "").contains("05")) {
			String mess = "rateImage onResume()";
			this.getApp().report(mess, this.getApp().prefs.getInt("sizeToFlush", 10));
		}
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
		this.getApp().pause();
	}

	private MyApp getApp() {
		return (MyApp) getApplication();
	}
	
	
}
