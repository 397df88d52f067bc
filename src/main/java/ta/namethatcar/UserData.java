/*
 * Holds the user's category filter state (included and excluded sets), the full, free and
 * user-visible category lists, and a queue of developer messages. Each mutator saves the whole
 * object under the name "userData2" through Ut.writeSerialized. All public methods lock the
 * instance, and readers receive clones so callers can use them outside the lock.
 * replaceUserVisibleCats prunes includes and excludes down to the categories that are still
 * visible. getCopyOfUserVisibleCats filters the visible list to freeCats unless the paid or gift
 * preference is set. The constructor seeds includes with "none" and may start the same background
 * raw-resource import as UniqueItems.
 */
package ta.namethatcar;

import android.os.Handler;
import android.os.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

class UserData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * TreeSets keep the category names sorted and unique, so adding a category twice has no
	 * further effect.
	 */
	private TreeSet<String> includes = new TreeSet<String>();
	private TreeSet<String> excludes = new TreeSet<String>();
	
	private ArrayList<String> allCats = new ArrayList<String>();
	private ArrayList<String> freeCats = new ArrayList<String>();
	private ArrayList<String> userVisibleCats = new ArrayList<String>();

	/**
	 * Used as a FIFO queue: messages are appended at the tail and taken from the head.
	 */
	private List<String> messagesFromDev = new LinkedList<String>();
	
	transient MyApp app;
	
	
	
	public UserData(final MyApp app) {
		this.app = app;
		// A new instance starts with "none" included; clearIncludes removes it along with
		// everything else.
		includes.add("none");
		if (System.currentTimeMillis() > app.prefs.getLong("lastTimeReadCatsAndUrlsAndImagesFromRaw", 0) + 30 * 1000) {
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					String origCatsAndUrlsAndImages = Ut.readFileFromRaw(app, R.raw.cats_and_urls_and_images);
					app.getdb().imageMan.largeUpdate(origCatsAndUrlsAndImages, false);
				}
			});
			th.start();
		}
	}
	
	

	
	public synchronized void addMessageFromDev(String message) {
		messagesFromDev.add(message);
		saveUserData();
	}
	
	/**
	 * Sends at most one message per call. With the queue ["hi","x"] the handler receives obj
	 * "messageFromDevhi" and ["x"] remains. An empty queue sends nothing and does not save.
	 */
	public synchronized void getMessageFromDev(Handler handler) {
		if (messagesFromDev.size() > 0) {
			String firstMess = messagesFromDev.remove(0);
			Message msg = handler.obtainMessage();
			msg.obj = "messageFromDev"+firstMess;
			handler.sendMessage(msg);
			saveUserData();
		}
	}
	
	
	
	
	public synchronized void clearExcludes() {
		// The size check avoids rewriting the saved file when the set is already empty.
		if (excludes.size() > 0) {
			excludes.clear();
			saveUserData();
		}
	}
	
	public synchronized void clearIncludes() {
		if (includes.size() > 0) {
			includes.clear();
			saveUserData();
		}
	}
	
	
	public synchronized int getNumberOfIncludes() { return includes.size(); }
	public synchronized int getNumberOfExcludes() { return excludes.size(); }
	public synchronized boolean isIncluded(String cat) { return includes.contains(cat); }
	public synchronized boolean isExcluded(String cat) { return excludes.contains(cat); }
	public synchronized void addIncluded(String cat) { 
		includes.add(cat); saveUserData(); 
	}
	public synchronized void addExcluded(String cat) { excludes.add(cat); saveUserData(); }
	public synchronized void removeIncluded(String cat) { includes.remove(cat); saveUserData(); }
	public synchronized void removeExcluded(String cat) { excludes.remove(cat); saveUserData(); }
	public synchronized TreeSet<String> getCopyOfIncludes() { 
		@SuppressWarnings("unchecked")
		TreeSet<String> copy = (TreeSet<String>) includes.clone(); 
		return copy;
	}
	
	public synchronized void setFreeCats(ArrayList<String> freeCats) {
		// Stores the caller's list itself, so any later change the caller makes to that list shows
		// up here.
		this.freeCats = freeCats; saveUserData();
	}
	
	
	public synchronized TreeSet<String> getCopyOfExcludes() { 
		@SuppressWarnings("unchecked")
		TreeSet<String> copy = (TreeSet<String>) excludes.clone(); 
		return copy;
	}
	
	
	public synchronized ArrayList<String> getCopyOfFreeCats() {
		@SuppressWarnings("unchecked")
		ArrayList<String> copy = (ArrayList<String>) freeCats.clone();
		return copy;
	}
	
	
	public synchronized ArrayList<String> getCopyOfUserVisibleCats() {
		ArrayList<String> toReturn;
		// Filtering applies only when both flags are false (their default). For example, visible
		// [a,b,c] with free [b] returns [b], keeping the visible list's order.
		if (! app.prefs.getBoolean(Ut.isPaidVersion, false) && ! app.prefs.getBoolean(Ut.isGiftVersion, false) ) {
			toReturn = new ArrayList<String>();
			for (String cat : userVisibleCats) { if (freeCats.contains(cat)) toReturn.add(cat); }
		} else {
			@SuppressWarnings("unchecked")
			ArrayList<String> copy = (ArrayList<String>) userVisibleCats.clone();
			toReturn = copy;
		}
		
		
		return toReturn;
	}
	public synchronized void replaceUserVisibleCats(ArrayList<String> userVisibleCats) {
		// ArrayList equals compares elements in order, so the same categories in a different order
		// count as a change.
		if (! this.userVisibleCats.equals(userVisibleCats)) {
			this.userVisibleCats = userVisibleCats;
			ArrayList<String> toRemove = new ArrayList<String>();
			// Names are collected first and removed afterwards, because removing from a TreeSet
			// while iterating over it would throw ConcurrentModificationException. For example,
			// visible [a,b] with includes {a,z} drops z.
			for (String excl : excludes) {
				if (! this.userVisibleCats.contains(excl)) toRemove.add(excl);
			}
			for (String incl : includes) {
				if (! this.userVisibleCats.contains(incl)) toRemove.add(incl);
			}
			for (String rem : toRemove) { includes.remove(rem); excludes.remove(rem); }
			// The save runs on another thread; since saveUserData is synchronized, it waits until
			// this method releases the lock.
			Thread th = new Thread(new Runnable() {
				
				@Override
				public void run() {
					saveUserData();	
				}
			});
			th.start();
		}
	}
	
	
	public synchronized ArrayList<String> getCopyOfAllCats() {
		@SuppressWarnings("unchecked")
		ArrayList<String> copy = (ArrayList<String>) allCats.clone();
		return copy;
	}
	public synchronized void replaceAllCats(HashSet<String> allCatsSet) {
		ArrayList<String> allCats = new ArrayList<String>();
		// HashSet iteration order is unspecified, so the order of allCats is arbitrary.
		for (String cat : allCatsSet) { allCats.add(cat);	}
		
		this.allCats = allCats; 
		saveUserData();
	}
	
	
	
	


	
	/**
	 * Every mutator calls this while already holding the lock, so the serialized state is
	 * consistent.
	 */
	public synchronized void saveUserData() { Ut.writeSerialized(this, "userData2", app); }
	
	
	
	

}
