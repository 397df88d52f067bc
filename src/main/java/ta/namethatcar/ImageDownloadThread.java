/*
 * Takes image names from the shared downloader one at a time, fetches each remotely, saves it,
 * notifies any handler, then pauses before the next.
 */
package ta.namethatcar;

import android.graphics.Bitmap;
import android.os.Message;

class ImageDownloadThread extends Thread implements Runnable {
    /**
     * Volatile so shutdown from another thread is seen; checked only between downloads.
     */
    private volatile boolean done = false;
    String currentImage;
	BulkImageDownloader bid;
	int sleepTime;
	public ImageDownloadThread(BulkImageDownloader bid, int sleepTime){
		this.bid = bid;
		this.sleepTime = sleepTime;
	}
	public void shutdown(){
		this.done = true;
	}
	public void run() {
		while(!done) {
			currentImage = bid.getImageToDownload();
			// Null means no image left; the thread ends.
			if (currentImage == null) break;
			Bitmap bm = Ut.getRemoteQuizImage2(currentImage, 
					15000, bid.app);
			bid.app.getdb().imageMan.saveImage(bm,currentImage);

			if (bid.handler != null) {
				Message msg1 = bid.handler.obtainMessage();
				msg1.obj = "gotMoreImages";
				bid.handler.sendMessage(msg1);
			}

			try {
				Thread.sleep(sleepTime + 2);
			} catch (InterruptedException e) {
	
				e.printStackTrace();
			} 
			
		}

	}
}
