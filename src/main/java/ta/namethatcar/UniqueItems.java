/*
 * Keeps a serializable list of UniqueItem objects and splits it into items that match and items
 * that do not match a set of included and excluded categories. Every public method locks the
 * instance, and getCopyOf hands out a snapshot so callers can iterate without holding that lock.
 * The constructor may start a background thread that reads a raw resource and passes its text to
 * imageMan.largeUpdate. saveUniqueItems writes the whole object under the name "uniqueItems".
 */
package ta.namethatcar;

import android.util.Log;
import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

class UniqueItems implements Serializable {
	
	private static final long serialVersionUID = -3991511168602787529L;
	private ArrayList<UniqueItem> items = new ArrayList<UniqueItem>();
	/**
	 * Transient, so it is not serialized and is null after the object is read back until it is
	 * assigned again; saveUniqueItems needs it.
	 */
	transient MyApp app;
	
	
	
	public UniqueItems(final MyApp app) {
		this.app = app;
		// Runs only when more than 30,000 ms have passed since the stored time: a stored 1,000,000
		// needs a current time above 1,030,000, and a missing key (0) always passes.
		if (System.currentTimeMillis() > app.prefs.getLong("lastTimeReadCatsAndUrlsAndImagesFromRaw", 0) + 30 * 1000) {
			// The import runs on its own thread, so the constructor returns before largeUpdate has
			// finished.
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
	
	
	
	
	/**
	 * The clone is shallow: the list is new, but its UniqueItem elements are still shared with
	 * this object.
	 */
	public synchronized ArrayList<UniqueItem> getCopyOf() {
		@SuppressWarnings("unchecked")
		ArrayList<UniqueItem> copy = (ArrayList<UniqueItem>) items.clone();
		return copy;
	}
	
	public synchronized void addItem(UniqueItem item) {
		items.add(item);
	}
	public synchronized void removeItem(UniqueItem item) {
		items.remove(item);
	}
	
	/**
	 * An item matches when its cats contain at least one include and none of the excludes. With
	 * includes {a} and excludes {b}: cats {a,c} match, {a,b} do not, {c} do not. Empty includes
	 * send every item to the non-matching list.
	 */
	public synchronized Pair<List<UniqueItem>, List<UniqueItem>> getItemsMatchingCriteria(
			TreeSet<String> includes, TreeSet<String> excludes) {
		List<UniqueItem> matchingItems = new ArrayList<UniqueItem>(512);
		List<UniqueItem> nonMatchingItems = new ArrayList<UniqueItem>(256);
		
		
		long t0 = System.currentTimeMillis();
		
		
		// The labeled continue jumps to the next item as soon as it is placed, so each item lands
		// in exactly one of the two lists.
		itemsLoop:
		for (UniqueItem item : items) {
			// is one of item's categories equal to any of the includes 
			for (String catInc : includes) {
				if (item.cats.contains(catInc)) {
					// if yes, are any of the item's categories equal to any of the excludes
					for (String catExc : excludes) {
						if (item.cats.contains(catExc)) {
							nonMatchingItems.add(item);
							continue itemsLoop;
						}
					}
					matchingItems.add(item); 
					continue itemsLoop;
				}
			}
			nonMatchingItems.add(item);
		}
		Pair<List<UniqueItem>, List<UniqueItem>> pair = 
				new Pair<List<UniqueItem>, List<UniqueItem>>(matchingItems, nonMatchingItems);

		long te = System.currentTimeMillis()-t0;
		Log.v("wtf", "time for search in UniqueItems "+te);

		return pair;
	}
	

	
	
	
	public synchronized void saveUniqueItems() {
		Ut.writeSerialized(this, "uniqueItems", app);
	}
	
	
	
	
	

}
