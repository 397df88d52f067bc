/*
 * A background loop that posts a "UIThread" message to the given handler about once a second until
 * shutdown, skipping posts while paused. It must run on its own thread; pause, unPause and
 * shutdown only set volatile flags that the loop reads.
 */
package ta.namethatcar;

import android.os.Handler;
import android.os.Message;

final class UITimer implements Runnable {

    Handler mHandler = null;
    private volatile boolean done = false;
    private volatile boolean paused = false;

    public UITimer(Handler h) {
        mHandler = h;
    }

    public void pause() {
        this.paused = true;
    }

    public void unPause() {
        this.paused = false;
    }

    public void shutdown() {
        this.done = true;
    }

    public synchronized void run() {
        int c = 0;

        while (!done) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!this.paused) {
                Message msg = mHandler.obtainMessage();
                msg.obj = "UIThread";
                msg.arg1 = c; //counts how many times this has run
                // Keeps only the last six digits of the millisecond clock, so the value wraps
                // every 1000 seconds.
                msg.arg2 = (int)(System.currentTimeMillis() % 1000000);

                mHandler.sendMessage(msg);
                
            }
            // Incremented on every tick, including paused ones, so arg1 can jump by more than 1
            // between messages.
            c++;
        }

    }

}
