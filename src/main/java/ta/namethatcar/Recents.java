/*
 * Keeps, for images and for items separately, three insertion-ordered sets of names with shrinking
 * size caps, used for membership checks. Each add puts the name into all three sets of its kind.
 * Only addRecentItem starts trimming: one call in four on average spawns a thread that cuts every
 * set to its cap, oldest first, and writes the whole object serialized under "recents". All
 * methods lock on the instance.
 */
package ta.namethatcar;

import java.io.Serializable;
import java.util.LinkedHashSet;

/**
 * 
 * class that does a simple history that shows you what you picked lately.
 * 
 *
 */
class Recents implements Serializable{
	private static final long serialVersionUID = 8108893802419044347L;
	
	public Recents() {
	}
	
	/**
	 * Transient, so after deserialization it is null and must be set again before resizeAndSave
	 * writes.
	 */
	transient MyApp app ;
	
	/**
	 * Adding a name that is already present does not move it, so the first element is the earliest
	 * first-added name and is the one trimmed.
	 */
	LinkedHashSet<String> recentImages = new LinkedHashSet<String>();
	LinkedHashSet<String> veryRecentImages = new LinkedHashSet<String>();
	LinkedHashSet<String> superRecentImages = new LinkedHashSet<String>();
	LinkedHashSet<String> recentItems = new LinkedHashSet<String>();
	LinkedHashSet<String> veryRecentItems = new LinkedHashSet<String>();
	LinkedHashSet<String> superRecentItems = new LinkedHashSet<String>();
	
	synchronized boolean containsRecentImage(String imageName) {
		return recentImages.contains(imageName);
	}
	
	synchronized boolean containsVeryRecentImage(String imageName) {
		return veryRecentImages.contains(imageName);
	}
	
	synchronized boolean containsSuperRecentImage(String imageName) {
		return superRecentImages.contains(imageName);
	}
	
	synchronized boolean containsRecentItem(String itemName) {
		return recentItems.contains(itemName);
	}
	
	synchronized boolean containsVeryRecentItem(String itemName) {
		return veryRecentItems.contains(itemName);
	}
	
	synchronized boolean containsSuperRecentItem(String itemName) {
		return superRecentItems.contains(itemName);
	}
	
	synchronized void addRecentImage(String imageName) {
		// No trimming here; the image sets grow until an item add happens to trigger a trim.
		recentImages.add(imageName); 
		veryRecentImages.add(imageName);
		superRecentImages.add(imageName);
	}
	
	synchronized void addRecentItem(String itemName) {
		recentItems.add(itemName);
		veryRecentItems.add(itemName);
		superRecentItems.add(itemName);
		// Between trims the sets can exceed their caps, so contains checks may match names older
		// than the cap allows.
		if(Math.random()< .25) {
			Thread th = new Thread(new Runnable() {

				@Override
				public void run() {
					// The thread waits for the instance lock, so it runs only after the
					// addRecentItem call that started it returns.
					resizeAndSave();
				}
				
			});
			th.start();
		}
	}
	
	synchronized void resizeAndSave() {
		// Caps: images 500, 70 and 10; items 30, 9 and 3. Example: superRecentItems holding 5
		// names drops the first two added.
		while (recentImages.size() > 500)
			recentImages.remove(recentImages.iterator().next());
			
		while(veryRecentImages.size()>70)
			veryRecentImages.remove(veryRecentImages.iterator().next());
		
		while(superRecentImages.size()>10)
			superRecentImages.remove(superRecentImages.iterator().next());
		
		while (recentItems.size() > 30)
			recentItems.remove(recentItems.iterator().next());
		
		while (veryRecentItems.size() > 9)
			veryRecentItems.remove(veryRecentItems.iterator().next());
		
		while (superRecentItems.size() > 3)
			superRecentItems.remove(superRecentItems.iterator().next());

		Ut.writeSerialized(this, "recents", app);
	
	}

}
