/*
 * Fetches one image URL into a Bitmap when run, and lets another thread stop it through kill,
 * which closes the stream and disconnects. bm stays null on a malformed URL, a kill before
 * connecting, or any I/O failure.
 */
package ta.namethatcar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDldr implements Runnable {
	HttpURLConnection conn;
	Bitmap bm;
	String url;
	boolean killed = false;
	InputStream is;

	public ImageDldr(String url) {
		this.url = url;

	}

	/**
	 * Sets the flag first so a run that has not connected yet skips the download; the stream is
	 * closed before the connection is dropped.
	 */
	public void kill() {
		this.killed = true;
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		if (is != null) {

			try {
				is.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

			is = null;
		}

		if (conn != null) {
			conn.disconnect();
			conn = null;

		}
	}

	public void run() {

		URL myFileUrl = null;

		try {
			myFileUrl = new URL(url);

		} catch (MalformedURLException e1) {
			Log.e("wtf",
					"ImageDownloader try / catch failed "
							+ " while getting remote image malformed url  "
							+ url);
			e1.printStackTrace();
		}
		// killed is checked only here; a kill after this point relies on closing the stream or
		// connection to end the decode.
		if (myFileUrl != null && !killed) {

			try {

				conn = (HttpURLConnection) myFileUrl.openConnection();
				conn.setDoInput(true);

				conn.connect();
				if (conn != null) {

					try {
						is = conn.getInputStream();
						if (is != null) {

							FlushedInputStream fis = new FlushedInputStream(is);
							bm = BitmapFactory.decodeStream(fis);
							is.close();

						}

					} catch (NullPointerException e) {
						// failures leave bm null
					}

				}

			} catch (IOException e) {
				// failures leave bm null
			}

		}
	}

}
