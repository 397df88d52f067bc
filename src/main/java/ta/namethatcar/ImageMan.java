/*
 * Keeps a catalogue of image file names, keyed by where each copy lives: bundled assets, external
 * storage or app-private storage. It also maps each item name to all of that item's image names.
 * The constructor scans the three locations, and largeUpdate adds names from a text listing that
 * may have no local copy. "On device" queries filter an item's names against the three location
 * sets, and download queries pick from the rest. Move and delete methods shift or remove files
 * between the two writable locations and keep the sets in step; the bulk operations end with
 * save(), which serializes the whole object.
 */
package ta.namethatcar;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ImageMan implements Serializable {

	private static final long serialVersionUID = -2632522505875128558L;
	int totalImagesViewed = 0;
	/**
	 * Every name known to the catalogue, whether or not a copy is stored here; delete(fn, true) is
	 * the only shown way a name leaves it.
	 */
	HashSet<String> allFilesSet = new HashSet<String>();
	/**
	 * Names found under the "images2" asset folder; nothing here ever removes a name from this
	 * set.
	 */
	Set<String> filesInAssets;
	Set<String> filesInternal;
	Set<String> filesExternal;
	/**
	 * Maps an item name to every image name for it, stored or not; the key is the part of a file
	 * name before "__" with underscores turned into spaces, and only the deduplication in
	 * getImagesOnDeviceForItems rewrites a list.
	 */
	Map<String, ArrayList<String>> itemNameToAllImagesMap;
	
	Map<String, HashSet<String>> catToDeviceImagesMap;
	
	/**
	 * Transient, so the app reference is not serialized; an instance read back from storage has it
	 * null until it is set again, and every method that reaches app needs it.
	 */
	transient MyApp app; 
	public ImageMan(MyApp app) {
	
	    filesInAssets = new TreeSet<String>();
		filesInternal = new TreeSet<String>();
		filesExternal = new TreeSet<String>(); 
		itemNameToAllImagesMap = new HashMap<String, ArrayList<String>>();
		catToDeviceImagesMap = new HashMap<String, HashSet<String>>(); 
		this.app = app;
		try {
			Thread.sleep(1300);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} 
		AssetManager assets = app.getAssets();
		try {
			String[] sa = assets.list("images2");
			// The asset count is stored before the names are added; if list() throws, nothing is
			// stored and the asset set stays empty.
			app.prefs.edit().putInt("numImagesInAssets", sa.length).commit();
			for(int i = 0; i < sa.length; i++){
				 String fn =  sa[i];
				 filesInAssets.add(fn);
				 allFilesSet.add(fn);
				 insertFileIntoItemNameToImagesMap(fn);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		File sdCard = Environment.getExternalStorageDirectory();
		// listFiles() returns null when the folder is missing or unreadable, which just leaves
		// filesExternal empty.
		File dir = new File(sdCard.getAbsolutePath() + Ut.sdCardPath);
		File[] files =dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
						File f = files[i];
						filesExternal.add(f.getName());
						allFilesSet.add(f.getName());
						insertFileIntoItemNameToImagesMap(f.getName()); 
			}
		}
		String newsString = app.prefs.getString("news", "");
		 // Only app-private files whose names contain "__" count as images; names that appear
		 // anywhere inside the "news" preference string or contain "highRes" are left out.
		 for(int i = 0; i < app.fileList().length; i++){
			 String fn  = app.fileList()[i];
			 if (fn.contains("__") && !newsString.contains(fn) && !fn.contains("highRes")){
				 allFilesSet.add(fn);
				 filesInternal.add(fn);
				 insertFileIntoItemNameToImagesMap(fn);
			 }
		 }
		 
		 // Re-reads the bundled listing only when more than 30 seconds have passed since the
		 // stored timestamp, on a background thread; that thread calls largeUpdate on whatever
		 // instance app.getdb().imageMan holds when it runs, which need not be this one.
		 if(System.currentTimeMillis() > app.prefs.getLong("lastTimeReadCatsAndUrlsAndImagesFromRaw", 0)+30000){
			 Thread th = new Thread(new Runnable()
			 {
				 public void run(){
						String origCatsAndUrlsAndImages = Ut.readFileFromRaw(app, R.raw.cats_and_urls_and_images);
						app.getdb().imageMan.largeUpdate(origCatsAndUrlsAndImages, false); 
				 }
			 });
			 th.start(); 
		 }
		 
		 save();
		
	}
	
	public synchronized void insertFileIntoItemNameToImagesMap(String fn){
		// Example: "Red_Car__2.jpg" splits to "Red_Car" and becomes item "Red Car"; a name without
		// "__" keeps its whole text, underscores turned to spaces, as the item name.
		String itemName = fn.split("__")[0].replaceAll("_", " ");
		if(!itemNameToAllImagesMap.keySet().contains(itemName)){
			ArrayList<String> images = new ArrayList<String>(2);
			itemNameToAllImagesMap.put(itemName, images);
		}
		// Keeps each item's list free of repeats, so registering a known file again changes
		// nothing.
		if (!itemNameToAllImagesMap.get(itemName).contains(fn)){
			itemNameToAllImagesMap.get(itemName).add(fn);
		}
	} 
	
	/**
	 * Tries assets, then external, then internal storage, and reads from the first set that holds
	 * the name; it returns null when no set does or the asset or internal read throws.
	 */
	public Drawable getImage (String fileName){
		Drawable drawable = null;
		if(filesInAssets.contains(fileName)){
			try {
				InputStream ims = app.assetManager.open("images2/" + fileName);
				drawable = Drawable.createFromStream(ims, null);
				ims.close();
			} catch (IOException e) {
				Log.e("wtf", "ioexception in imageman while getting " + fileName);
			}
		} else if (filesExternal.contains(fileName)){
			Bitmap bm = Ut.readImageExternal(fileName);
			drawable = new BitmapDrawable(app.getResources(), bm);
		} else if (filesInternal.contains(fileName)){
		try {
			InputStream fis = app.openFileInput(fileName);
			Bitmap bm= BitmapFactory.decodeStream(fis);
			fis.close();
			drawable = new BitmapDrawable(app.getResources(), bm);
		} catch (IOException e) {
			Log.w("wtf", "try / catch failed in imageman while reading from internal " + fileName);
			e.printStackTrace();
		}
		}
		if(drawable == null){
			Log.w("wtf", "imageman is returning null");
		}
		return drawable;
	}
	
	/**
	 * Same lookup order as getImage but returns the decoded Bitmap; the move methods treat a null
	 * result as unreadable and skip the file.
	 */
	public Bitmap getImageAsBitmap(String fileName){
		if(fileName == null)
		Log.e("wtf", "getImageAsBitmap was passed null ");
		Log.v("wtf", "imageman asked to get bitmap for  " + fileName);
		Bitmap bm = null;
		if(filesInAssets == null)
			Log.e("wtf", "files in assets is null ");
		else 
			Log.e("wtf", "files in assets NOT  is null   size is " + filesInAssets.size());
		if(filesInAssets.contains(fileName)){
			try {
				InputStream ims = app.assetManager.open("images2/" + fileName) ;
				bm = BitmapFactory.decodeStream(ims);
				ims.close();
			} catch (IOException e) {
				Log.e("wtf", "ioexception in imageman while getting " + fileName);
			}
		} else if (filesExternal.contains(fileName)){
			bm = Ut.readImageExternal(fileName);
		} else if (filesInternal.contains(fileName)){
		try {
			app.getFileStreamPath(fileName);
			InputStream fis = app.openFileInput(fileName);
			bm= BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			Log.w("wtf", "try / catch failed in imageman while reading from internal " + fileName);
			e.printStackTrace();
		}
		}
		if(bm == null){
			Log.w("wtf", "imageman bm is returning null");
		}
		return bm;
	}
	
	public synchronized int getNumInternalImages(){
		return filesInternal.size();
	}
	
	synchronized public int getNumExternalImages(){
		return filesExternal.size();
	}
	
	/**
	 * Filters the item's known names to those held in at least one location, each once; an unknown
	 * item gives an empty list, never null.
	 */
	synchronized public List<String> getImagesOnDeviceForItemName(String itemName){
		Log.i("wtf", "imageman getImagesOnDeviceForItems called size of item: " + itemName);
		ArrayList<String> allImagesForItem = itemNameToAllImagesMap.get(itemName);
		List<String> toReturn = new ArrayList<String>();
		if(allImagesForItem != null){
			for(String fn : allImagesForItem){
				if (filesExternal.contains(fn) || filesInAssets.contains(fn) || filesInternal.contains(fn)){
					if(!toReturn.contains(fn)){
					toReturn.add(fn);
					}
				}
			}
			return toReturn;
		} else {
			return toReturn;
		}
	}
	
	/**
	 * Sums the three set sizes, so a name stored in two locations is counted twice.
	 */
	synchronized public int getTotalImagesOnDevice(){
		return filesExternal.size() + filesInternal.size() + filesInAssets.size();
	}
	
	/**
	 * A shallow copy: callers can add or remove names without touching allFilesSet.
	 */
	synchronized public Set<String> getCopyOfAllFiles(){
		return (HashSet<String>) allFilesSet.clone();
	}
	
	/**
	 * Counts every known name, including those that also have a local copy.
	 */
	synchronized public int getTotalImagesOnServer(){
		return allFilesSet.size();
	}
	
	/**
	 * Registers a name as known without marking it stored anywhere, so it becomes a download
	 * candidate for its item.
	 */
	synchronized public void addNewFileName(String fn){
		allFilesSet.add(fn);
		insertFileIntoItemNameToImagesMap(fn);
		if (filesExternal.contains(fn) || filesInAssets.contains(fn) || filesInternal.contains(fn)){
			Log.e("wtf", "adding unessicery stuff in imageMan  " + fn); 
		} 
	}
	
	/**
	 * Picks each internal name with 15% chance, up to 10, walking the sorted set, so once 10 are
	 * picked the later names get no chance. Names are gathered into a separate list first because
	 * delete() removes from filesInternal, which must not change while it is being iterated.
	 */
	synchronized public void moveToSdCard(){
		ArrayList<String> toMove = new ArrayList<String>();
		for(String fn : filesInternal){
			if (Math.random() < 0.15 && toMove.size() < 10) {
				toMove.add(fn);
			}
		}
		for (String fn : toMove){
			// The space check runs for only about one file in five, and it stops the whole batch
			// when external space is below the preferred minimum, 10 MB by default.
			if (Math.random() < 0.2 && Ut.getExternalAvailableSpaceInMB() < app.prefs.getInt(Ut.minExternalFreeMegs, 10)){
				break;
			}
			Bitmap bm = getImageAsBitmap(fn);
			if (bm == null) continue; // it can't be read: leave it where it is
			Ut.writeImageExternal(fn, bm, false);
			if (Ut.readImageExternal(fn) == null) continue; // the copy didn't make it: keep the original
			// delete() runs before the name joins filesExternal; in the other order, delete()
			// would find the name in filesExternal and erase the new copy too. Passing false keeps
			// the name in allFilesSet.
			delete(fn, false);
			filesExternal.add(fn);
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	save();
	}
	
	/**
	 * Mirrors moveToSdCard in the other direction, with the same sampling, space check and
	 * copy-verify-delete order; the copy is checked by reading it back through
	 * Ut.getImageFromPhone.
	 */
	synchronized public void moveFromSdCard(){
		ArrayList<String> toMove = new ArrayList<String>();
		for(String fn : filesExternal){
			if (Math.random() < 0.15 && toMove.size() < 10) {
				toMove.add(fn);
			}
		}
		for (String fn : toMove){
			if (Math.random() < 0.2 && Ut.getInternalAvailableSpaceInMB() < app.prefs.getInt(Ut.minInternalFreeMegs, 10)){
				break;
			}
			Bitmap bm = getImageAsBitmap(fn);
			if (bm == null) continue; // it can't be read: leave it where it is
			Ut.writeImageInternal(bm, fn, app);
			if (Ut.getImageFromPhone(fn, app) == null) continue; // the copy didn't make it: keep the original
			// The name is still only in filesExternal here, so just the external file is removed.
			delete(fn, false); 
			filesInternal.add(fn);
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	
		save();
	}
	
	/**
	 * Deletes a share of internal images, preferring those seen recently and those whose item is
	 * in the .second list returned for the user's include and exclude criteria.
	 */
	synchronized public void deleteInternalImages(){
		List<UniqueItem> nonMatchingItems = app.getdb().uniqueItems.getItemsMatchingCriteria(app.getdb().userData.getCopyOfIncludes(), app.getdb().userData.getCopyOfExcludes()).second;
		int numInternalImages = getNumInternalImages();
		float percentageToDelete = 0.1f;
		// The share depends on the count: 30% under 100 images, 20% under 500, otherwise 10%, plus
		// one. Example: 80 images give (int)(80*0.3+1) = 25, and 1000 give 101; with none the
		// target is 1, but there is nothing to delete.
		if(numInternalImages < 500)
		{
			percentageToDelete = 0.2f;
		}
		if(numInternalImages < 100)
		{
			percentageToDelete = 0.3f;
		}
		int numImagesToDelete = (int) (numInternalImages * percentageToDelete + 1);
		TreeSet<String> nonMatchingNames = new TreeSet<String>();
		for(UniqueItem ui : nonMatchingItems){
			nonMatchingNames.add(ui.userVisibleName);
		}
		
		TreeMap<Double, String> weightMap = new TreeMap<Double, String>();
		for(String fn : filesInternal){
			int weight = 0;
			if (app.getdb().recents.containsVeryRecentImage(fn)){
				weight += 50;
			}
			if (app.getdb().recents.containsRecentImage(fn)){
				weight += 10;
			}
			
			String properName = fn.split("__")[0].replaceAll("_", " ");
			if(nonMatchingNames.contains(properName)){
				weight += 10;
			}
			// Keys are the negated weight minus a random fraction, so ascending TreeMap order
			// visits the heaviest first and the fraction spreads ties. Example: an image of weight
			// 60 gets a key in (-61, -60] and is deleted before one of weight 10 in (-11, -10].
			weightMap.put(-(weight + Math.random()), fn);	
		}
		int c = 0;
		// The loop walks the separate weightMap, so delete() can shrink filesInternal without
		// disturbing it.
		for(Double dk : weightMap.keySet()){
			if(c >= numImagesToDelete){
				break;
			} else {
				String fn = weightMap.get(dk);
				delete(fn, false);
				c++;
			}
		}
		save(); 
	}
	
	/**
	 * Same weighting and share as deleteInternalImages, applied to external storage. Example: 300
	 * external images fall under 500, giving (int)(300*0.2+1) = 61 deletions.
	 */
	synchronized public void deleteExternalImages(){
		List<UniqueItem> nonMatchingItems = app.getdb().uniqueItems.getItemsMatchingCriteria(app.getdb().userData.getCopyOfIncludes(), app.getdb().userData.getCopyOfExcludes()).second;
		int numExternalImages = getNumExternalImages();
		float percentageToDelete = 0.1f;
		if(numExternalImages < 500)
		{
			percentageToDelete = 0.2f;
		}
		if(numExternalImages < 100)
		{
			percentageToDelete = 0.3f;
		}
		int numImagesToDelete = (int) (numExternalImages * percentageToDelete + 1);
		TreeSet<String> nonMatchingNames = new TreeSet<String>();
		for(UniqueItem ui : nonMatchingItems){
			nonMatchingNames.add(ui.userVisibleName);
		}
		
		TreeMap<Double, String> weightMap = new TreeMap<Double, String>();
		for(String fn : filesExternal){
			int weight = 0;
			if (app.getdb().recents.containsVeryRecentImage(fn)){
				weight += 50;
			}
			if (app.getdb().recents.containsRecentImage(fn)){
				weight += 10;
			}
			
			String properName = fn.split("__")[0].replaceAll("_", " ");
			if(nonMatchingNames.contains(properName)){
				weight += 10;
			}
			weightMap.put(-(weight + Math.random()), fn);	
		}
		int c = 0;
		for(Double dk : weightMap.keySet()){
			if(c >= numImagesToDelete){
				break;
			} else {
				String fn = weightMap.get(dk);
				delete(fn, false);
				c++;
			}
		}
		save(); 
	}
	
	/**
	 * Sweeps filesInternal repeatedly with one random draw per name per pass. Below 0.009 the name
	 * is picked outright, below 0.025 only if recently seen, and below 0.05 only if its item is in
	 * the .second list. Picks pile up across passes without deduplication, so a name can be listed
	 * twice; the second delete() finds it already gone and does nothing.
	 */
	synchronized public void deleteInternalImages2(){
		ArrayList<String> toDelete = new ArrayList<String>();
		List<UniqueItem> nonMatchingItems = app.getdb().uniqueItems.getItemsMatchingCriteria(app.getdb().userData.getCopyOfIncludes(), app.getdb().userData.getCopyOfExcludes()).second;
		TreeSet<String> nonMatchingNames = new TreeSet<String>();
		for(UniqueItem ui : nonMatchingItems){
			nonMatchingNames.add(ui.userVisibleName);
		}	
		while(true){
			for (String fn : filesInternal) {
				double ran = Math.random();
				if (ran < 0.009) {
					toDelete.add(fn);
				} else if (ran < 0.025
						&& app.getdb().recents.containsRecentImage(fn)) {
					toDelete.add(fn);
				} else if (ran < 0.050) {
					String properName = fn.split("__")[0].replaceAll("_", " ");
					if(nonMatchingNames.contains(properName)){
					toDelete.add(fn);
					}
				}
				// More than 40 picks ends the method mid-pass; returning right after the deletes
				// keeps the changed filesInternal from being iterated further.
				if (toDelete.size() > 40) {
					for (String fToDelete : toDelete) {
						delete(fToDelete, false);
					}
					save();
					return;
				}
			}
			// After a full pass with fewer than two picks, another pass starts 93% of the time;
			// otherwise the picks are deleted. An empty filesInternal never yields picks, so the
			// method then ends only when the 7% draw comes up.
			if(toDelete.size() < 2 && Math.random() < 0.93){
				continue;
			}
			for (String fToDelete : toDelete) {
				delete(fToDelete, false);
			}
			save();
			return;
		}
	}
	
	/**
	 * Removes a name's stored copies from external and internal storage and from those sets, while
	 * asset copies are only logged. The name stays in itemNameToAllImagesMap, and it stays in
	 * allFilesSet unless removeFromAllFilesList is true.
	 */
	synchronized public void delete(String fn, boolean removeFromAllFilesList){
		Log.v("wtf", "imageman told to delete " + fn);
		if(filesExternal.contains(fn)){
			Ut.deleteExternalFile(fn);
			filesExternal.remove(fn);
		}
		if(filesInternal.contains(fn)){
			Ut.deleteInternalFile(fn, app);
			filesInternal.remove(fn);
		}
		if (filesInAssets.contains(fn)){
			Log.v("wtf", "imageman we can't delete " + fn + " because it is in assets");
		}
		if(removeFromAllFilesList){
			allFilesSet.remove(fn);
		}
	}
	
	/**
	 * Counts all names known for the item, stored or not; an unknown item counts as 1, not 0.
	 */
	public synchronized int getTotalNumImagesForItem(UniqueItem item){
		if(itemNameToAllImagesMap.get(item.userVisibleName) != null ){
			return itemNameToAllImagesMap.get(item.userVisibleName).size();
		} else {
			return 1;
		}
	}
	
	/**
	 * Returns up to n names for the item that have no local copy, in random order. Trimming
	 * removes index n until n remain, so n must not be negative: the loop would then call remove
	 * with a negative index and throw. An n of 0 yields an empty list.
	 */
	public synchronized List<String> getImagesToDownloadForItems(UniqueItem item, int n){
		ArrayList<String> imagesForItem = itemNameToAllImagesMap.get(item.userVisibleName);
		ArrayList<String> imagesNotOnDevice = new ArrayList<String>();
		if(imagesForItem != null){
			for(String fn : imagesForItem){
				if (!(filesExternal.contains(fn) | filesInAssets.contains(fn) | filesInternal.contains(fn)))
				{
					imagesNotOnDevice.add(fn);
				}
			}
		}
		Collections.shuffle(imagesNotOnDevice);
		while(imagesNotOnDevice.size() > n)
		{
			imagesNotOnDevice.remove(n);
		}
		return imagesNotOnDevice;
	}
	
	/**
	 * Builds one ItemWeight per item with at least one remote name, holding its local and remote
	 * counts and one remote name picked at random, then sorts them by ItemWeight's own ordering.
	 * The result starts with the name from a randomly chosen entry, then adds the names of the
	 * first n-1 sorted entries, skipping repeats. Example: with 5 entries and n=3, random index 4
	 * plus indices 0 and 1 gives three names, but random index 1 gives only two.
	 */
	public synchronized List<String> getImagesToDownloadForItems(List<UniqueItem> items, int n) {
		ArrayList<String> toReturn = new ArrayList<String>();
		ArrayList<ItemWeight> itemWeights = new ArrayList<ItemWeight>();
		TreeSet<String> ts = new TreeSet<String>();
		for (UniqueItem item : items) {
			// A repeated item name is only logged; it still gets its own entry.
			if(ts.contains(item.userVisibleName)){
				Log.e("wtf", "dupe              " + item.userVisibleName);
			}
			ts.add(item.userVisibleName);
			
			ArrayList<String> imagesForItem = itemNameToAllImagesMap.get(item.userVisibleName);
			if (imagesForItem != null) {
				float imagesOnDevice = 0;
				float imagesOnServer = 0;
				ArrayList<String> imagesNotOnDevice = new ArrayList<String>();
				for (String fn : imagesForItem) {
					if (!(filesExternal.contains(fn)
							|| filesInAssets.contains(fn) || filesInternal
								.contains(fn))) {
						imagesNotOnDevice.add(fn);
						imagesOnServer+=1;
					} else {
						imagesOnDevice+=1;
					}
				}	
				if(imagesNotOnDevice.size() > 0){
					ItemWeight iw = new ItemWeight(imagesOnDevice, imagesOnServer, imagesNotOnDevice.get((int) (Math.random()* imagesNotOnDevice.size())));
					itemWeights.add(iw);
				}
			}
		}
		Collections.sort(itemWeights);
		if(itemWeights.size() > 0){
			int ran = (int) (Math.random()*itemWeights.size());
			String toAdd = itemWeights.get(ran).fn;
			if(!toReturn.contains(toAdd) ){
				toReturn.add(toAdd);
			}
			for(int i=0; i<Math.min(itemWeights.size(), n-1); i++){
				String toAdd1 = itemWeights.get(i).fn;
				if (!toReturn.contains(toAdd1)) {
					toReturn.add(toAdd1);
				}
			}
			return toReturn;
		} else {
			return toReturn;
		}
	}
	
	/**
	 * Counts distinct names across the items, stored or not; the HashSet counts names shared
	 * between items once.
	 */
	public synchronized int getNumImagesOnServerForItems(List<UniqueItem> items){
		long t0 = System.currentTimeMillis();
		HashSet<String> imagesOnServer = new HashSet<String>();
		for(UniqueItem item : items){
			ArrayList<String> imagesForItem = itemNameToAllImagesMap.get(item.userVisibleName);
			if(imagesForItem != null){
					imagesOnServer.addAll(imagesForItem);
			}
		}
		long te = System.currentTimeMillis()-t0;
		Log.w("wtf", "time to get num images on server in image man " + te);
		return imagesOnServer.size();
	}
	
	public synchronized List<String> getImagesOnDeviceForItems(List<UniqueItem> items){
		List<String> filesOnDevice = new ArrayList<String>();
		// An empty item list stands for all items: the result is every locally stored name, each
		// once even when stored in two places.
		if(items.size() == 0){
			HashSet<String>  hs = new HashSet<String>();
			hs.addAll(filesExternal);
			hs.addAll(filesInAssets);
			hs.addAll(filesInternal);
			for(String s: hs){
				filesOnDevice.add(s);
			}
		} else {
			for(UniqueItem item : items){
				ArrayList<String> imagesForItem = itemNameToAllImagesMap.get(item.userVisibleName);
				if(imagesForItem != null){
					// For about one item in twenty, the item's list is rebuilt through a TreeSet
					// to drop repeats, which also leaves it sorted; the object is saved only if
					// something was removed.
					if(Math.random() < 0.05){
						TreeSet<String> dupeTs = new TreeSet<String>();
						for(String fn : imagesForItem){
							dupeTs.add(fn);
						}
						if(dupeTs.size() != imagesForItem.size()){
							imagesForItem.clear();
							imagesForItem.addAll(dupeTs);
							save();
						}
					}
					// Unlike the empty-list branch, this does not deduplicate across items, so an
					// item passed twice contributes its names twice.
					for(String fn : imagesForItem){
						if(filesExternal.contains(fn) || filesInAssets.contains(fn) || filesInternal.contains(fn)){
							filesOnDevice.add(fn);
						}
					}
				}
			}
		}
		return filesOnDevice;
	}
	
	synchronized public void save(){
		Ut.writeSerialized(this, "imageMan", app);
	}
	
	/**
	 * Stores the bitmap externally when the stored external free-space preference exceeds 10 MB,
	 * else internally under the same test on the internal preference, else drops it with a log.
	 * The choice reads stored preference values, not a fresh measurement.
	 */
	synchronized public void saveImage(Bitmap bm, String fn){
		if (bm != null){
			// Reporting happens only when the verbosity preference string contains "14".
			if(app.prefs.getString(Ut.reportingVerbosities, "").contains("14")){
				String message="saving image " + fn;
				app.report(message, app.prefs.getInt("sizeToFlush", 10)*2);
			}

		if(app.prefs.getFloat(Ut.freeExternalMegs, 0f) > 10){
			Ut.writeImageExternal(fn, bm, false);
			filesExternal.add(fn);
			allFilesSet.add(fn);
			save();
		} else if (app.prefs.getFloat(Ut.freeInternalMegs, 0f) > 10){
			Ut.writeImageInternal(bm, fn, app);
			filesInternal.add(fn);
			allFilesSet.add(fn);
			save();
		} else {
			Log.e("wtf", "can not write " + fn + " .. not enough space");
		}
		} else {
			Log.e("wtf", "in image man saveimage null bit map " + fn);
		}
	}

	/**
	 * Reconciles the catalogue with a text listing, one entry per line. It is not synchronized and
	 * works through app.getdb().imageMan, not this instance, so each call it makes takes its own
	 * lock.
	 */
	public void largeUpdate(String largeStr, boolean isUpdate)
	{

		long t0 = System.currentTimeMillis();
		boolean needToWriteImageMan = false;
		boolean needToWriteUniqueItems = false;
		// Inputs shorter than two characters are ignored entirely, including the success timestamp
		// at the end.
		if (largeStr.length() >= 2) {
			ArrayList<String> userVisibleCats = new ArrayList<String>();
			HashSet<String> allCats = new HashSet<String>();
			// oldFiles and oldItemsts start as everything currently known, and each matching line
			// strikes one off; what remains at the end marker is what the listing no longer
			// contains.
			Set<String> oldFiles = app.getdb().imageMan.getCopyOfAllFiles();
			ArrayList<UniqueItem> oldItems = app.getdb().uniqueItems
					.getCopyOf();
			Set<UniqueItem> oldItemsts = new TreeSet<UniqueItem>();
			for (UniqueItem ui : oldItems) {
				oldItemsts.add(ui);
			}
			Scanner sc = new Scanner(largeStr);
			while (sc.hasNextLine()) {
				String line = sc.nextLine().trim();

				// An item line holds a name, comma-separated categories and a URL, split on ":::";
				// fewer than three parts throws. Example: "A:::x, y:::u" gives item "A" with
				// categories {x, y}, and userVisibleCats keeps first-seen order without repeats.
				if (line.contains(":::")) {
					String[] sa1 = line.split(":::");
					String name = sa1[0];
					String wikiUrl = sa1[2];
					TreeSet<String> cats = new TreeSet<String>();
					String[] sa2 = sa1[1].split(",");
					for (int i = 0; i < sa2.length; i++) {
						cats.add(sa2[i].trim());
						allCats.add(sa2[i].trim());
						if (!userVisibleCats.contains(sa2[i].trim())) userVisibleCats.add(sa2[i].trim());
					}
					UniqueItem item = new UniqueItem(name, wikiUrl, cats);
					// Matching uses the TreeSet's ordering of UniqueItem: a known item is struck
					// off, and a new one is added at once.
					if (oldItemsts.contains(item)) {
						oldItemsts.remove(item);
					} else {
						app.getdb().uniqueItems.addItem(item);
						needToWriteUniqueItems = true;
					}
				} else if (oldFiles.contains(line)) {
					oldFiles.remove(line);
				} else if (line.contains("<-end->")) {
					app.getdb().userData.replaceUserVisibleCats(userVisibleCats);
					app.getdb().userData.replaceAllCats(allCats);
					if(oldItemsts.size() > 0 ){
						oldItems.clear();
						for(UniqueItem ui : oldItemsts){
							oldItems.add(ui);
						}
						for (UniqueItem itemToDelete : oldItems) {
							app.getdb().uniqueItems.removeItem(itemToDelete);
							needToWriteUniqueItems = true;
						}
					}

					if (needToWriteUniqueItems) {
						new Thread(new Runnable() {
							public void run() {
								app.getdb().uniqueItems.saveUniqueItems();
							}
						}).start();
					}
					// Orphan files are deleted, and dropped from allFilesSet, only for updates;
					// the constructor's startup read passes false, so it never deletes here.
					if (isUpdate && (oldFiles.size() > 0)) {
						Log.v("wtf", "in reading thread, we need to delete some orphan files ");
						for (String fToDelete : oldFiles) {
							app.getdb().imageMan.delete(fToDelete, true); 
							needToWriteImageMan = true;
						}
					}
					if (needToWriteImageMan) {
						app.getdb().imageMan.save();
					}
				} else {
					// it is just a file name. add to image man
					app.getdb().imageMan.addNewFileName(line);
					// The image catalogue is saved only inside the end-marker branch, so new names
					// from a listing without a marker are not saved by this method.
					needToWriteImageMan = true;

				}

			}
			// The success time is recorded whenever the input has two or more characters, with or
			// without an end marker.
			app.prefs
					.edit()
					.putLong("timeOfUpdateCatsAndUrlsAndImagesIntervalSuccess",
							System.currentTimeMillis()).commit();
			long te = System.currentTimeMillis() - t0;
			Log.v("wtf", "updateCatsAndUrlsAndImages() took " + te);
		}

	}
}
