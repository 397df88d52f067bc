/*
 * Runs a polling loop, about every 60 ms, that posts a Message with obj "change" to the given
 * Handler each time showDuration milliseconds have passed since the last refresh. The duration
 * starts from the "newsRefreshRate" pref and can be changed with setFlipTime. Other threads steer
 * the loop through the volatile pause, unPause and shutdown flags, without locking.
 */
package ta.namethatcar;

import android.os.Handler;
import android.os.Message;

final class NewsViewTimer implements Runnable {
	Handler mHandler;
	private volatile boolean done = false;
	private volatile boolean paused = false;
	/**
	 * Starts at 0, so the first pass fires at once unless resetTime is called before run.
	 */
	private volatile long timeOfLastRefresh = 0;
	
	private volatile int showDuration = 6000;
	NewsView newsView;

	public NewsViewTimer(Handler h, NewsView newsView) {
		this.newsView = newsView;
		mHandler = h; 
		showDuration  = this.newsView.app.prefs.getInt("newsRefreshRate", 6000);
	}

	public void setFlipTime(int millis) {
		showDuration = millis;
	}
	
	public void resetTime() {
		timeOfLastRefresh = System.currentTimeMillis();		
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

	@Override
	public synchronized void run() {
		while (!done){
			if(!paused ) {
				// Example: with showDuration 6000 and a refresh at t=10000, the next message goes
				// out on the first pass after t=16000.
				if(System.currentTimeMillis() > showDuration + timeOfLastRefresh) {
					if(newsView != null && !newsView.app.paused) {
						Message msg = mHandler.obtainMessage();
						msg.obj ="change";
						mHandler.sendMessage(msg);
					}
					// Reset even when the send was skipped, so flips missed while the app was
					// paused do not burst out on resume.
					resetTime();
				}
			} else { // if paused....
				try{
					Thread.sleep(600);
				} catch(InterruptedException e){
					e.printStackTrace();
				}
			}
			try{
				Thread.sleep(60);
			} catch(InterruptedException e){
				e.printStackTrace();
			}
		}  // while not done
	}
}
