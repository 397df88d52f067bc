/*
 * Fetches a URL with HTTP GET, caching disabled, and reads the body line by line into result,
 * adding "\n" after each line. A caller runs it on a thread and reads result afterwards. kill sets
 * a flag checked between lines and then clears the reader, so the next readLine throws a
 * NullPointerException, which is caught and leaves the partial text.
 */
package ta.namethatcar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 
 * Downloads web page from url into a string.
 * 
 *  
 */
class RemoteTextGrabber implements Runnable {


	public RemoteTextGrabber(String urlStr) {
		this.urlStr = urlStr;
	}
	
	/**
	 * Stays null until run reaches its end.
	 */
	String result = null;
	String urlStr;
	boolean killed = false;
	BufferedReader in = null;
	
	public void kill() {
		killed = true;
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		in = null;
	}
	
	@Override
	public void run() {

		URL url;
		StringBuilder sb = new StringBuilder();
		
		try {
			
			// A malformed URL is caught with nothing appended, so result becomes "".
			url = new URL(urlStr);

			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			urlConn.setDefaultUseCaches(false);
			urlConn.setUseCaches(false);
			urlConn.setRequestMethod("GET");
			urlConn.setRequestProperty("Pragma", "no-cache");
			urlConn.setRequestProperty("Cache-Control", "no-cache");

			int BUFFER_SIZE = 4096;
			InputStream is = new BufferedInputStream(urlConn.getInputStream(),
					BUFFER_SIZE);

			in = new BufferedReader(new InputStreamReader(is),8192);
			try {

				String line;
				// The flag is checked only between lines, so a readLine that is blocked is not cut
				// short by kill.
				while (!killed && null != (line = (in.readLine()))) {
					sb.append(line + "\n");
				}
			} catch (NullPointerException e) {

			}
			is.close();

		} catch (MalformedURLException e) {
		} catch (IOException e) {
			// Example: if nothing was read, result is exactly "ioexception"; after reading a line
			// "a" it is "a\nioexception".
			sb.append("ioexception");
		} finally {
			try {
				if(in!=null) 
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		result = sb.toString();
	}

}
