/*
 * Runs one quiz screen: it shows the current question's image, four answer options and an
 * answered/total counter, takes a tap on an option as the answer, and moves on when the answered
 * image is tapped. All game state lives in the game manager reached through the application
 * object, so initializeUI, refresh and onClick all read and write the same current question.
 * initializeUI is rerun after every configuration change, because the layout is reinflated in
 * place; it picks an ad slot, rebinds the views, and then calls either nextQuestion or refresh.
 * Game over, quitting and the confirmed back-button prompt all finish this screen and start Menu.
 */
package ta.namethatcar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ShowImage extends Activity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Gates the timing log in onConfigurationChanged.
     */
    boolean debug = false;

    ImageButton showLink;
    ImageButton showDownloadButton;

    int landscapeCounterTextSize = 0;
    int portraitCounterTextSize = 0;

    ImageView imageView;
    TextView counterText;

    TextView opt1;
    TextView opt2;
    TextView opt3;
    TextView opt4;

    Display display;
    int width, height;

    /**
     * Holds the four option views in their sizing order. refresh moves the view with the shortest
     * text to index 0, so after the first refresh the list order no longer matches opt1..opt4. The
     * list is cleared and refilled on every initializeUI.
     */
    ArrayList<TextView> options = new ArrayList<TextView>();

    long startInitUI = 0;

    LinearLayout adHolder;

    AlertDialog alertDialog;

    ShowImage thisShowImage = this;

    /**
     * A value of -1 means the counter size for that orientation has not been measured yet; once
     * measured, it is reused for the life of this object.
     */
    float counterTextSizeLand = -1;
    float counterTextSizePort = -1;
    /**
     * 10000 marks the option-text upper bound as not yet measured. refresh replaces it once per
     * orientation and keeps the result, including across rotations, because the object itself is
     * kept.
     */
    float optionTextMaxSizeLand = 10000;
    float optionTextMaxSizePort = 10000;

    long timeOfLastOrientationChange = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        long t0 = System.currentTimeMillis();
        // Reinflating the layout replaces every view, so initializeUI must run next to rebind all
        // the view fields; the cached sizes and other fields keep their values.
        setContentView(R.layout.image_view);
        initializeUI();
        this.timeOfLastOrientationChange = System.currentTimeMillis();

        long te = System.currentTimeMillis() - t0;
        if (debug) Log.v("wtf", "show image time to change config "+te);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view);

        initializeUI();
    }

    /**
     * Rebuilds the screen against the current layout. It is called from onCreate and again after
     * each configuration change, so every step in it must be safe to repeat.
     */
    public void initializeUI() {

        startInitUI = System.currentTimeMillis();

        // Empties the previously chosen holder, which belongs to the old layout, before a new
        // holder is picked and the ad view is added again below.
        if (adHolder!=null) adHolder.removeAllViews();

        // re-pick the ad placement at most once every half hour
        float r = getApp().prefs.getFloat("adPlacementRan", 0.5f);
        // The stored r is reused until 1800000 ms have passed, so rotations and new games within
        // that window keep the same slot. Because the stored time defaults to 0, the first call
        // always draws a fresh r.
        if (getApp().prefs.getLong("timeOfLastAdPlacementChoice", 0)+1800000L
                < System.currentTimeMillis()) {
            r = (float) Math.random();
            getApp().prefs.edit().putFloat("adPlacementRan",r).commit();
            getApp().prefs.edit().putLong("timeOfLastAdPlacementChoice", System.currentTimeMillis()).commit();
        }
        // This is a weighted pick, made by comparing r against running sums of the stored shares.
        // With the landscape defaults 0.5/0.5/0.0, r=0.3 picks adHolder0 and r=0.7 picks
        // adHolder1. The final else only catches r values above the total, which happens when the
        // stored shares add up to less than 1.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float h0 = getApp().prefs.getFloat("horiz0_perc",0.5f);
            float h1 = getApp().prefs.getFloat("horiz1_perc",0.5f);
            float h2 = getApp().prefs.getFloat("horiz2_perc",0.0f);
            if (r <= h0) {
                adHolder = ((LinearLayout) findViewById(R.id.adHolder0));
            } else if (r <= h0+h1) {
                adHolder = ((LinearLayout) findViewById(R.id.adHolder1));
            } else if (r <= h0+h1+h2) {
                adHolder = ((LinearLayout) findViewById(R.id.adHolder2));
            } else {
                adHolder = ((LinearLayout) findViewById(R.id.adHolder0));
            }

        } else {
            // With the portrait defaults, the shares add up to 0.999, so an r in (0.999, 1) falls
            // through to the final else and uses adHolder0.
            float v0 = getApp().prefs.getFloat("vert0_perc",0.333f);
            float v1 = getApp().prefs.getFloat("vert1_perc",0.333f);
            float v2 = getApp().prefs.getFloat("vert2_perc",0.333f);
            float v3 = getApp().prefs.getFloat("vert3_perc",0.00f);
            if (r <= v0) {
                adHolder = ((LinearLayout) findViewById(R.id.adHolder0));
            } else if (r <= v0+v1) {
                adHolder = ((LinearLayout) findViewById(R.id.adHolder1));
            } else if (r <= v0+v1+v2) {
                adHolder = ((LinearLayout) findViewById(R.id.adHolder2));
            } else if (r <= v0+v1+v2+v3) {
                adHolder = ((LinearLayout) findViewById(R.id.adHolder3));
            } else {
                adHolder = ((LinearLayout) findViewById(R.id.adHolder0));
            }

        }
        // The ad manager is pointed at this activity before its view is placed in the chosen
        // holder.
        getApp().getAdMan(this).setNewParent(this);
        adHolder.addView(getApp().getAdMan(this).adHolder);

        // The display size is read on each rebuild, so refresh sizes the text against the current
        // dimensions.
        display = this.getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();

        imageView = (ImageView) findViewById(R.id.image);
        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(this);

        counterText = (TextView) findViewById(R.id.textViewCounter);

        opt1 = (TextView) findViewById(R.id.textViewOption1);
        // Clearing is needed because this method runs again after each rotation; without it the
        // list would grow past four entries and keep views from the discarded layout.
        options.clear();
        options.add(opt1);
        opt2 = (TextView) findViewById(R.id.textViewOption2);
        options.add(opt2);
        opt3 = (TextView) findViewById(R.id.textViewOption3);
        options.add(opt3);
        opt4 = (TextView) findViewById(R.id.textViewOption4);
        options.add(opt4);

        showLink = (ImageButton) findViewById(R.id.link);
        showLink.setOnClickListener(this);

        showDownloadButton = (ImageButton) findViewById(R.id.downloadButtonInGame);
        showDownloadButton.setOnClickListener(this);
        // Tints the download button by multiplying its background with the stored buttonColor,
        // which defaults to 0 when unset.
        showDownloadButton.getBackground().setColorFilter(getApp().prefs.getInt("buttonColor", 0), PorterDuff.Mode.MULTIPLY);

        // Only the first build of a game fetches a question. Later rebuilds, such as after a
        // rotation, redraw the current question, so rotating does not skip one.
        if (getApp().getdb().getGameManager().first) {
            getApp().getdb().getGameManager().first = false;
            nextQuestion();
        } else refresh();
    }

    /**
     * Ends the game when the manager reports it is done. Otherwise it saves the manager, loads the
     * next question and redraws the screen. If no question can be loaded, it shows a toast and
     * returns to Menu.
     */
    public void nextQuestion() {
        if (getApp().getdb().getGameManager().isDone()) {
            onGameOver();
        }
        else {

            getApp().getdb().gameMan.saveGameManager();

            try {
                getApp().getdb().getGameManager().getNextQuestion();
            } catch (IllegalStateException e) { // no image on the device can be shown for this game
                Ut.showToast(this, "No image can be shown for this game");
                quit();
                return;
            }

            refresh();
        }
    }

    /**
     * Redraws everything from the current question: the one-time hint, the counter, the image, the
     * option texts at one shared size, the answer colours if an answer exists, and the link
     * visibility.
     */
    public void refresh() {

        // The hint needs fewer than 2 answered questions, fewer than 2 earlier showings and at
        // least 60000 ms since the last one. Each showing increments gamesStarted2, so the hint
        // appears at most twice in total.
        if (getApp().getdb().getGameManager().answeredQuestions < 2 && getApp().prefs.getInt("gamesStarted2", 0) < 2
                && getApp().prefs.getLong("lastTimeShowGameStartPrompt", 0)+60000L < System.currentTimeMillis()) {
            getApp().prefs.edit().putInt("gamesStarted2", getApp().prefs.getInt("gamesStarted2",0)+1).commit();
            String mess = "After you answer, tap the image to advance.\nYou can also press and hold the image to give feedback.\n\nThis message will show twice.";
            getApp().prefs.edit().putLong("lastTimeShowGameStartPrompt", System.currentTimeMillis()).commit();

            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("")
            .setMessage(mess)
            .setNegativeButton("Okay", null).show();

        }

        // For example, 3 answered out of 10 shows "3/10".
        counterText.setText(getApp().getdb().getGameManager().answeredQuestions+"/"+getApp().getdb().getGameManager().numQuestions);

        imageView.setImageDrawable(getApp().getdb().getGameManager().getCurrQuestion().drawable);

        // Texts are assigned by list position. Each view is reset to white, which clears any green
        // or red left over from the previous question.
        for (int i=0; i<4; i++) {
            TextView tv = options.get(i);
            String text = getApp().getdb().getGameManager().getCurrQuestion().options.get(i);
            tv.setText(text);
            tv.setOnClickListener(this);
            tv.setTextColor(Color.WHITE);
        }

        // Finds the shortest text; because the comparison is strict, ties keep the earliest index.
        // For lengths 12, 5, 9, 5 the view at index 1 moves to the front, giving the order [1, 0,
        // 2, 3]. The front slot gets only 78% of the width below.
        int indOfShort = -1;
        int lenOfShort = 1000;
        for (int i=0; i<4; i++) {
            String s = options.get(i).getText().toString();
            if (s.length() < lenOfShort) {
                lenOfShort = s.length();
                indOfShort = i;
            }
        }
        if (indOfShort!=0) {
            TextView tv = options.remove(indOfShort);
            options.add(0,tv);
        }

        // Starts from the cached upper bound for the current orientation. On the very first pass
        // this is the 10000 marker, because the cache is filled inside the loop. The value is then
        // lowered to the smallest size that fits any option, so all four options share one size.
        float globalTextSize = this.optionTextMaxSizePort;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            globalTextSize = this.optionTextMaxSizeLand;

        //loop through options to find the max text size we can use (min allowed among options)
        for (int i=0; i<4; i++) {
            float ts;
            TextView tv = options.get(i);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                // In landscape each option box is 42.5% of the width and 25% of the height. For a
                // 1280x720 display that is 544x180, and index 0 gets (int)(544*0.78) = 424.
                int tvw = (int)(width *0.425);
                int tvh = (int)(height*0.25);
                if (i==0) tvw = (int)((width *0.425)*0.78);

                // The size computed for the single character "a" in this box is cached as the
                // landscape upper bound and passed as the maximum on later refreshes.
                if (this.optionTextMaxSizeLand == 10000) {
                    this.optionTextMaxSizeLand = Ut.scaleTextSingleLine(tv.getContext(),"a",tvw,tvh,
                            4f, this.optionTextMaxSizeLand, 0.93f, 0.54f, 0.25f,0, false);
                }
                String text = tv.getText().toString();
                ts = Ut.scaleTextSingleLine(tv.getContext(),text,tvw,tvh,
                        4f, globalTextSize, 0.93f, 0.49f, 0.25f,0, false);
                tv.setText(text);
            } else { //if portrait

                // In portrait each option box is the full width and 12.5% of the height. For a
                // 720x1280 display that is 720x160, and index 0 gets (int)(720*0.78) = 561.
                int tvw = width;
                int tvh = (int)(height*0.125);
                if (i==0) tvw = (int)(width*0.78);

                if (this.optionTextMaxSizePort == 10000) {
                    this.optionTextMaxSizePort = Ut.scaleTextSingleLine(tv.getContext(),"a",tvw,tvh,
                            4f, this.optionTextMaxSizePort, 0.93f, 0.54f, 0.25f,0, false);
                }
                String text = tv.getText().toString();
                ts = Ut.scaleTextSingleLine(tv.getContext(),text,tvw,tvh,
                        4f, globalTextSize, 0.93f, 0.54f, 0.25f,0, false);
            }

            // Keeps the smallest size seen so far, so the longest-fitting text sets the size for
            // all four options.
            globalTextSize = Math.min(ts, globalTextSize);
        }


        for (int i=0; i<4; i++) {           
            TextView tv = options.get(i);           
            tv.setTextSize(globalTextSize);
        }

        // The counter is sized once per orientation from the fixed template "99/100" and then
        // cached, so its size stays the same as the count grows.
        float counterTs;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.counterTextSizeLand != -1) {
                counterTs = this.counterTextSizeLand;
            } else {
                // The landscape counter box is 9.33% of the width and 25% of the height; in
                // portrait it is 20% of the width and 12.5% of the height.
                int cw = (int)(width *0.0933);
                int tvh = (int)(height*0.25);
                counterTs = Ut.scaleTextSingleLine(this.counterText.getContext(),"99/100",cw,tvh,
                    4f, 500, 0.88f, 0.6f, 0.0625f, 0, false);
                this.counterTextSizeLand = counterTs;
            }
        } else {
            if (this.counterTextSizePort != -1) {
                counterTs = this.counterTextSizePort;
            } else {
                int cw = (int)(width *0.2);
                int tvh = (int)(height*0.125);
                counterTs = Ut.scaleTextSingleLine(this.counterText.getContext(),"99/100",cw,tvh,
                    4f, 500, 0.92f, 0.8f, 0.0625f, 0, false);
                this.counterTextSizePort = counterTs;
            }
        }
        this.counterText.setTextSize(counterTs);

        // A stored selection means the question was already answered before this redraw, for
        // example before a rotation. The correct option is shown green and a wrong selection red,
        // and the question is marked answered so that option taps are ignored and an image tap
        // advances.
        if (getApp().getdb().getGameManager().getCurrQuestion().selected != null) {
            for (int i=0; i<options.size(); i++) {
                TextView b1 = options.get(i);
                String correct = getApp().getdb().getGameManager().getCurrQuestion().correct;
                String selected = getApp().getdb().getGameManager().getCurrQuestion().selected;
                if (b1.getText().toString().equals(correct)) 
                    b1.setTextColor(Color.GREEN);

                for (TextView b2 : options) {
                    if (!b2.getText().toString().equals(correct) && b2.getText().toString().equals(selected)) {
                        b2.setTextColor(Color.RED);
                    }
                }
            }
            getApp().getdb().getGameManager().getCurrQuestion().answered = true;
        }

        // The link is shown only for an answered question whose wikiUrl contains "http". An
        // unanswered question hides both the link and the download button.
        if (getApp().getdb().getGameManager().getCurrQuestion().answered) {
            if (getApp().getdb().getGameManager().getCurrQuestion().wikiUrl.contains("http"))
                showLink.setVisibility(View.VISIBLE);
        } else {
            showLink.setVisibility(View.INVISIBLE);
            showDownloadButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Passes the prompt the handler and the tag "endgame"; the handler acts only on a reply whose
     * text starts with that tag and contains "yes".
     */
    public void showPopupEndGame() {
        Ut.showBooleanAlertPrompt("Really end the game?",this, handler, "endgame");
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            String mess = (String)msg.obj;

            // Both checks ignore case. Confirming optionally reports an early end when the
            // verbosity string contains "15", then returns to Menu without recording a score.
            if (mess.toLowerCase().startsWith("endgame") && mess.toLowerCase().contains("yes")) {
                if (getApp().prefs.getString(Ut.reportingVerbosities,"").contains("15")) {
                    String message = "game ended early";
                    getApp().report(message,getApp().prefs.getInt("sizeToFlush",10));
                }
                quit();
            }
        }
    };

    /**
     * This is the single click handler for the image, the options and the link. An image tap on an
     * answered question advances first, and the same click then falls into the unanswered branch
     * for the new question. There it matches no option, selects nothing, and hides the link and
     * download button.
     */
    public void onClick(View v) {
        if (v==imageView && getApp().getdb().getGameManager().getCurrQuestion().answered) {
            nextQuestion();
        }

        if (!getApp().getdb().getGameManager().getCurrQuestion().answered) {

            // answer and wasCorrect are kept only for the report sent further down.
            String answer = "";
            boolean wasCorrect = false;
            for (TextView tv : options) {
                if (v==tv) {
                    answer = tv.getText().toString();
                    getApp().getdb().getGameManager().getCurrQuestion().selected = tv.getText().toString();

                    // A correct choice turns green and adds to the correct count and the score. A
                    // wrong choice turns red, and the correct option is shown green.
                    if (tv.getText().toString().equals(getApp().getdb().getGameManager().getCurrQuestion().correct)) {
                        tv.setTextColor(Color.GREEN);
                        if (!getApp().getdb().getGameManager().getCurrQuestion().answered) {
                            getApp().getdb().getGameManager().correctQuestions++;
                            getApp().getdb().getGameManager().myScore.addCorrect(true);
                            wasCorrect = true;
                        }
                    } else {
                        tv.setTextColor(Color.RED);
                        for (TextView tv2 : options) {
                            if (tv2.getText().toString().equals(getApp().getdb().getGameManager().getCurrQuestion().correct)) {
                                tv2.setTextColor(Color.GREEN);
                            }
                        }
                    }

                    // Measures the time since the question started and clamps it to
                    // Integer.MAX_VALUE/2 (1073741823 ms, about 12.4 days), so the cast to int
                    // cannot overflow.
                    long timeElapsed = System.currentTimeMillis()-
                        getApp().getdb().getGameManager().getCurrQuestion().startTime;
                    if (timeElapsed > Integer.MAX_VALUE/2)
                        timeElapsed = Integer.MAX_VALUE/2;

                    int timeSpentThinking = (int)timeElapsed;
                    if (timeSpentThinking < 40) timeSpentThinking = 2000; //implausibly short times count as 2 seconds

                    getApp().getdb().getGameManager().myScore.addTime(timeSpentThinking);
                    getApp().getdb().getGameManager().getCurrQuestion().answered = true;                     

                    // Saving runs on a new thread, so the click returns without waiting for the
                    // save.
                    Thread th = new Thread(new Runnable() {                        
                        public void run() {
                            getApp().getdb().gameMan.saveGameManager();
                        }
                    });
                    th.start();       

                    // Only one option view can be the clicked view, so the search stops at the
                    // first match.
                    break;
                }
            }

            // Sent only for an answered question when the verbosity string contains "16". The
            // options are cloned so that removing the correct name leaves the question's own list
            // unchanged; remove drops only the first equal entry.
            if (getApp().getdb().getGameManager().getCurrQuestion().answered &&
                getApp().prefs.getString(Ut.reportingVerbosities,"").contains("16")) {
                Question q = getApp().getdb().gameMan.getCurrQuestion();
                String correct = q.correct;
                ArrayList<String> otherChoices = (ArrayList<String>)q.options.clone();
                otherChoices.remove(correct);

                String message = "result for question " + " includes:" +
                    getApp().getdb().userData.getCopyOfIncludes() + "  excludes:" + getApp().getdb().userData.getCopyOfExcludes() +
                    "  difficulty:" + getApp().prefs.getInt("difficulty",-1)+
                    "  correct:" + q.imageFileName +
                    "  wrong:" +  otherChoices +
                    " answer:" + answer + " wasAnswerCorrect:" + wasCorrect;

                // Passes twice the stored sizeToFlush, which is 20 with the default of 10.
                getApp().report(message,2*getApp().prefs.getInt("sizeToFlush",10));
            }

            if (getApp().getdb().getGameManager().getCurrQuestion().answered) {
                if (getApp().getdb().getGameManager().getCurrQuestion().wikiUrl.contains("http"))
                    showLink.setVisibility(View.VISIBLE);
                if (!getApp().prefs.getBoolean(Ut.isPaidVersion, false)) {
                    getApp().prefs.getBoolean(Ut.isGiftVersion, false);
                }
            } else {
                showLink.setVisibility(View.INVISIBLE);
                showDownloadButton.setVisibility(View.INVISIBLE);
            }

        } else {
            // The link is handled only once the question is answered. It opens WebViewActivity
            // with the question's wikiUrl as the "url" extra.
            if (v==showLink) {
                String url = getApp().getdb().getGameManager().getCurrQuestion().wikiUrl;
                Intent intent = new Intent(this,WebViewActivity.class);
                intent.putExtra("url",url);
                startActivity(intent);
            } 
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Puts the ad view back into the holder that onPause emptied.
        getApp().getAdMan(this).setNewParent(this);
        adHolder.addView(getApp().getAdMan(this).adHolder);

        getApp().unPause();
        getApp().currentActivity = "showImage";
        if (getApp().prefs.getString(Ut.reportingVerbosities,"").contains("05")) {
            String mess = "showImage onResume()";
            getApp().report(mess,getApp().prefs.getInt("sizeToFlush",10));
        }

        if (getApp().prefs.getBoolean("efa", false)) {
            getApp().getAdMan(this).seeIfIncrementForLongEnoughCc();
        }
    }

    @Override
    protected void onPause() {
        // Empties the ad holder so that onResume can add the ad view again.
        super.onPause();

        getApp().pause();

        adHolder.removeAllViews();
    }

    /**
     * Uploads the final score and asks for its ranking, stores the last score, percent correct,
     * game count and completion time, optionally reports, and then replaces this screen with Menu.
     */
    void onGameOver() {
        getApp().getScoreMan().uploadScore(getApp().getdb().getGameManager().myScore.getScore());
        getApp().getScoreMan().getRankingForScore(getApp().getdb().getGameManager().myScore.getScore());
        getApp().prefs.edit().putFloat("lastGameScore", (float)getApp().getdb().getGameManager().myScore.getScore()).commit();

        // The arithmetic is done in double, so 7 correct of 10 gives 70.0. With numQuestions equal
        // to 0, 0/0.0 gives NaN rather than throwing.
        float percCorr = (float)(100*getApp().getdb().getGameManager().correctQuestions/
                (0.0+getApp().getdb().getGameManager().numQuestions));
        getApp().prefs.edit().putFloat("lastGamePercCorr", percCorr).commit();

        // gamesPlayed is incremented before the report below reads it, so the reported total
        // includes this game.
        getApp().prefs.edit().putInt("gamesPlayed", getApp().prefs.getInt("gamesPlayed", 0)+1).commit();

        getApp().prefs.edit().putLong(Ut.timeOfLastGameCompletion, System.currentTimeMillis()).commit();

        if (getApp().prefs.getString(Ut.reportingVerbosities,"").contains("15")) {
            String message = "game over perc corr:" + getApp().getdb().gameMan.myScore.percentCorrectString() + 
            "   score:" + getApp().getdb().gameMan.myScore.getScore() +
            "  avg time:" + getApp().getdb().gameMan.myScore.getAvgTimeString() +
            "  length of game:" + getApp().getdb().gameMan.myScore.getNumTimes() +
            "  difficulty:" + getApp().prefs.getInt("difficulty",-1)+
            "  total games:" + getApp().prefs.getInt("gamesPlayed",0);
            getApp().report(message,getApp().prefs.getInt("sizeToFlush",10));
        }

        Intent intent = new Intent(this,Menu.class);
        // Calling finish keeps this screen off the back stack once Menu starts.
        finish();
        startActivity(intent);
    }

    /**
     * Returns to Menu without recording a score or any statistics.
     */
    private void quit() {
        Intent intent = new Intent(this,Menu.class);
        finish();
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The back key asks for confirmation instead of leaving; all other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showPopupEndGame();
            handled = true;
        }
        if (!handled) handled = super.onKeyDown(keyCode,event);
        return handled;
    }

    private MyApp getApp() {
        return (MyApp) this.getApplication();
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on an answered image opens RateImage with the image file name. Returning
        // true consumes the press; otherwise it returns false, so normal click handling still
        // applies.
        if (v==imageView && getApp().getdb().getGameManager().getCurrQuestion().answered) {

            Intent intent = new Intent();
            intent.setClass(this,RateImage.class);
            intent.putExtra("passedFileName",getApp().getdb().gameMan.getCurrQuestion().imageFileName);
            startActivity(intent);
            return true;
        }
        return false;
    }   
}
