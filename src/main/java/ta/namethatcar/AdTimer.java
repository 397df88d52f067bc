/*
 * Drives a background loop that wakes about every three seconds and, through the given Handler,
 * sends string messages for the UI thread to act on: "setvisible" once a stored sleep period has
 * passed and "refresh" once the network rollover interval has elapsed. pause, unPause, shutdown
 * and updateNetworkSwitchTime set volatile fields that the loop reads on its next pass.
 */
package ta.namethatcar;

import android.os.Handler;
import android.os.Message;

final class AdTimer implements Runnable {
    Handler mHandler;

    private volatile boolean done = false;
    private volatile boolean paused = false;
    /**
     * Starts at zero, so the first pass of run finds the elapsed time past any normal rollover
     * interval and sends a refresh at once.
     */
    private volatile long timeOfLastNetworkSwitch;
    AdManAdvSleeper adMan;
    MyApp app;

    public AdTimer(Handler handler, AdManAdvSleeper adMan, MyApp app) {
        mHandler = handler;
        this.adMan = adMan;
        this.app = app;
    }

    public void updateNetworkSwitchTime() {
        timeOfLastNetworkSwitch = System.currentTimeMillis();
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
        int sleepTime = 3000;

        while (true) {
            long currTime = System.currentTimeMillis();

            if (done)
                break;

            // While paused, the loop only sleeps six seconds and rechecks, reading no preferences
            // and sending no messages.
            if (paused) {
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            // If the sleep duration is over, make the ads visible again

            int sleep_duration = app.prefs.getInt("sleep", 0); // msec

            // Visibility returns once now exceeds the stored "tolvc" timestamp plus "sleep"
            // milliseconds, e.g. tolvc 1000 and sleep 60000 give any time after 61000; the message
            // is re-sent on every pass while both conditions hold.
            if (currTime > sleep_duration + app.prefs.getLong("tolvc", 0)
                    && app.prefs.getBoolean("sleeping", false)) {

                Message msg = mHandler.obtainMessage();
                msg.obj = "setvisible";
                mHandler.sendMessage(msg);

            }

            int network_rolloverTime = app.prefs.getInt("network_rolloverTime", 90000); // milisecs;

            // With the default of 90000 ms, a refresh is requested at most once per 90 seconds,
            // counted from the last refresh or from updateNetworkSwitchTime.
            if (currTime - timeOfLastNetworkSwitch >= network_rolloverTime) {
                // LET THE UI THREAD do the actual advancing.
                Message msg = mHandler.obtainMessage();
                msg.obj = "refresh";
                mHandler.sendMessage(msg);

                // Reset here, not after the UI handles the message, so a slow or failed refresh
                // does not trigger another on the next pass.
                timeOfLastNetworkSwitch = currTime; // assume refresh worked.
            }

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // paid and gift versions wait longer between checks
            if (app.prefs.getBoolean(Ut.isPaidVersion, false)
                    || app.prefs.getBoolean(Ut.isGiftVersion, false)) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
