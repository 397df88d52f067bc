/*
 * Hands a copied list of image names to a pool of ImageDownloadThread workers, which pull names
 * one at a time through getImageToDownload until it returns null. run starts the workers, then
 * polls until every worker has ended, shutdown is called, or the "appPaused" preference is set.
 */
package ta.namethatcar;

import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BulkImageDownloader extends Thread {
  private volatile boolean done = false;
  LinkedList<String> imagesToDownload = new LinkedList<String>();

  int numThreads = 1;
  Handler handler;
  ArrayList<ImageDownloadThread> threads = new ArrayList<ImageDownloadThread>(4);
  MyApp app;

  public BulkImageDownloader(MyApp app, List<String> images, int numThreads, Handler handler) {
    this.app = app;
    imagesToDownload.addAll(images);
    this.numThreads = numThreads;
    this.handler = handler;

    int sleepTime = app.prefs.getInt(Ut.imageDownloadSleepTime, 500);

    // Workers are only built here, not started; when downloads are disabled the list stays empty
    // and run exits on its first check.
    if (app.prefs.getBoolean("downloadImagesEnabled", true)) {
      while (threads.size() < numThreads) {
        ImageDownloadThread idt = new ImageDownloadThread(this, sleepTime);
        threads.add(idt);
      }
    }
  }

  public void shutdown() {
    done = true;
    for (ImageDownloadThread idt : threads) {
      idt.shutdown();
    }
  }

  @Override
  public void run() {
    for (ImageDownloadThread idt : threads) {
      idt.start();
    }

    // Polls every 30 ms; the pause preference is read on roughly one pass in twenty to limit
    // preference lookups.
    while (true) {
      boolean alive = false;
      for (ImageDownloadThread idt : threads) {
        if (idt.isAlive()) {
          alive = true;
        }
      }
      
      if (!alive) {
        break;
      }

      if (done) {
        break;
      }

      try {
        Thread.sleep(30);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      // 5% of the time check whether the app is paused
      if (Math.random() < .05)
      if (app.prefs.getBoolean("appPaused", false))
        break;   
    }
  }

  /**
   * Called by ImageDownloadThread from multiple threads, so make it synchronized
   */
  public synchronized String getImageToDownload() {
    // Synchronized so two workers never remove the same name; null tells a worker the queue is
    // empty.
    if (imagesToDownload.size() > 0) {
      return imagesToDownload.removeFirst();
    }
    return null;
  }
}
