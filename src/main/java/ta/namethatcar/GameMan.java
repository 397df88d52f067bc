/*
 * Runs one quiz game: the constructor sets scoring constants and builds the pools of candidate
 * items and on-device images, then each question picks a random loadable image, relaxing its
 * recent-use filters as attempts grow, and chooses three distractor names whose summed difficulty
 * tracks the difficulty preference. After each question a background thread checks how many unseen
 * items remain and may start a bulk image download. The lists are transient, so after
 * deserialization every entry point rebuilds them through buildLists when it finds them null.
 * answeredQuestions counts questions handed out, and isDone compares it with numQuestions.
 */
package ta.namethatcar;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

public class GameMan implements Serializable {
	private static final long serialVersionUID = -8888775127208562359L;
	private TreeSet<String> excludes;
	private TreeSet<String> includes;
	int numQuestions;
	private transient List<ItemInfo> itemInfos;
	boolean debug = false;
	int answeredQuestions = 0;
	int correctQuestions = 0;
	private Question question;
	boolean first = true;
	/**
	 * Transient, so after deserialization this is null and the initializer does not run; the null
	 * checks in makeQuestion, thinkAhead and getNumImagesOnDevice rebuild it.
	 */
	private transient HashMap<String, UniqueItem> nameToMatchingItemsMap = new HashMap<String, UniqueItem>();
	private transient List<UniqueItem> matchingItems;
	private transient List<String> matchingImagesOnDevice;
	transient MyApp app;
	MyScore myScore;
	transient BulkImageDownloader bid;
	int numImagesOnServer;

	public GameMan(MyApp app) {
		final long t0 = System.currentTimeMillis();
		this.app = app;
		float k1 = app.prefs.getFloat("score_k1", 80);
		float k2 = app.prefs.getFloat("score_k2", 80);
		float k3 = app.prefs.getFloat("score_k3", .5f);
		float k4 = app.prefs.getFloat("score_k4", .33f);

		// A paid install raises the first two constants and a rooted one lowers them, e.g. the
		// defaults of 80 become 96 and 92 when paid, or 68 and 72 when rooted.
		if (app.prefs.getBoolean(Ut.isPaidVersion, false)) {
			k1 *= 1.2;
			k2 *= 1.15;
		} else if (app.prefs.getBoolean("isRooted", false)) {
			k1 *= .85;
			k2 *= .9;

		}

		// myScore must exist before buildLists, which writes its item counts and difficulty.
		myScore = new MyScore(k1, k2, k3, k4);
		this.excludes = app.getdb().userData.getCopyOfExcludes();
		this.includes = app.getdb().userData.getCopyOfIncludes();
		buildLists();
		// Set after buildLists, so the boolean computed there compares against 0; the constructor
		// ignores it anyway.
		numQuestions = 5;

		final long te = System.currentTimeMillis() - t0;
		if (debug) Log.v("wtf", "time to build game man " + te);

	}

	public void setGameDuration(int n) {
		numQuestions = n;
	}

	/**
	 * Returns true only when more matching images are on the device than the game has questions.
	 */
	public boolean buildLists() {

		final Pair<List<UniqueItem>, List<UniqueItem>> pair = app.getdb().uniqueItems
				.getItemsMatchingCriteria(includes, excludes);
		this.matchingItems = pair.first;

		final List<UniqueItem> nonMatching = pair.second;
		this.myScore.numItemsForCats = pair.first.size();
		this.myScore.numItemsForAllCats = pair.first.size()
				+ pair.second.size();
		this.myScore.difficulty = app.prefs.getInt("difficulty", 50);
		this.matchingImagesOnDevice = app.getdb().imageMan
				.getImagesOnDeviceForItems(matchingItems);
		this.numImagesOnServer = app.getdb().imageMan
				.getNumImagesOnServerForItems(matchingItems);

		// Duplicate file names are only counted for the debug log; the list itself is not changed.
		TreeSet<String> ts = new TreeSet<String>();
		int dc = 0;
		for (String fn : this.matchingImagesOnDevice) {
			if (ts.contains(fn)) {
				dc++;
				if (debug) Log.v("wtf", "found a dupe " + fn);

			}
			ts.add(fn);
		}
		if (debug) Log.v("wtf", "dupes " + dc);

		this.itemInfos = new ArrayList<ItemInfo>(this.matchingItems.size());
		this.nameToMatchingItemsMap = new HashMap<String, UniqueItem>();
		// Every matching item becomes a distractor candidate and is indexed by its display name,
		// which makeQuestion uses to map an image file back to its item.
		for (UniqueItem ui : this.matchingItems) {
			nameToMatchingItemsMap.put(ui.userVisibleName, ui);
			final int numImages = app.getdb().imageMan
					.getTotalNumImagesForItem(ui);
			final ItemInfo gi = new ItemInfo(ui, numImages);
			itemInfos.add(gi);
		}

		// for non matching items add a few
		final int currDifficulty = app.prefs.getInt("difficulty", 50);
		for (UniqueItem ui : nonMatching) {

			final int numImages = app.getdb().imageMan
					.getTotalNumImagesForItem(ui);
			// A non-matching item joins when it has more than two images (or on a 10% chance) and
			// also passes a difficulty roll; at difficulty 50 an item with three images joins half
			// the time, one with a single image about 5% of the time.
			if ((numImages > 2 || Math.random() < .10)
					&& (Math.random() * 100 < currDifficulty)) {
				final ItemInfo gi = new ItemInfo(ui, numImages);
				this.itemInfos.add(gi);
			}
		}
		return matchingImagesOnDevice.size() > this.numQuestions;

	}

	public boolean isDone() {

		return this.answeredQuestions >= this.numQuestions;

	}

	public Question getCurrQuestion() {
		if (question == null) {
			this.setNewQuestion();
		}
		if (question.drawable == null) {

			if (debug) Log.w("wtf", "Question's drawable was null");
			question.drawable = app.getdb().imageMan
					.getImage(question.imageFileName);
			if (debug) Log.e("wtf", "our drawable is null 99");

			// The replacement went through setNewQuestion, which counted it, so the decrement
			// keeps a skipped unloadable image from using up a question.
			if (question.drawable == null) {
				setNewQuestion();
				this.answeredQuestions--;
			}

		}
		return question;
	}

	public Question getNextQuestion() {
		if (this.question == null) {

			this.setNewQuestion();
		}
		if (this.question.drawable == null) {
			this.question.drawable = app.getdb().imageMan
					.getImage(this.question.imageFileName);
			if (this.question.drawable == null) {
				if (debug) Log.e("wtf", "our drawable is null 77456");

				setNewQuestion();
				this.answeredQuestions--;

			}

		}

		// An unanswered question is returned again, so repeated calls do not advance the game.
		if (this.question.answered) {
			this.setNewQuestion();
			return this.question;
		} else {
			return this.question;
		}
	}

	public void setNewQuestion() {
		this.answeredQuestions++;
		this.question = this.makeQuestion(0);

	}

	/**
	 * Draws random device images until one passes the filters for the current attempt count c;
	 * later tiers relax them. Attempts below 100 need a wiki URL starting with "http" for c under
	 * 30 and reject recently used images and items; attempts 100–199 require the wiki URL again
	 * and check very recent items; 200–299 check only very recent images and items; 300–399 also
	 * request more downloads; 400–1499 check only super-recent ones; from 1500 any image that
	 * loads is accepted.
	 */
	public synchronized Question makeQuestion(int count) {
		final long t0 = System.currentTimeMillis();

		boolean shouldDownloadMore = false;

		if (this.matchingImagesOnDevice == null
				|| this.nameToMatchingItemsMap == null
				|| this.matchingItems == null || this.itemInfos == null)
			buildLists();

		StringBuilder nullsToReport = new StringBuilder();
		int c = 0;
		while (true) {
			c++;
			if (c > 2000) // every branch has been tried: no image on the device can be shown for these items
				throw new IllegalStateException("no image can be shown");

			int r = (int) (Math.random() * this.matchingImagesOnDevice.size());
			String imageFileName = this.matchingImagesOnDevice.get(r);
			String nameOfCorrect = Ut.getName(imageFileName);
			final UniqueItem correctItem = this.nameToMatchingItemsMap
					.get(nameOfCorrect);

			// Images whose name maps to no matching item, such as excluded categories, are
			// skipped.
			if (correctItem == null)
				continue;
			Drawable drawable;
			if (c < 100) {
				if (c < 30
						&& (correctItem.wikiUrl == null || !correctItem.wikiUrl
								.startsWith("http"))) {
					continue;
				} else if (app.getdb().recents
						.containsRecentImage(imageFileName)) {
					continue;
				} else if (app.getdb().recents.containsRecentItem(nameOfCorrect)) {
					continue;

				}
				drawable = app.getdb().imageMan.getImage(imageFileName);
				if (drawable == null) {
					nullsToReport.append(imageFileName + " ");
					continue;
				}

			} else if (c < 200) {
				if (c < 210
						&& (correctItem.wikiUrl == null || !correctItem.wikiUrl
								.startsWith("http"))) {
					continue;
				} else if (app.getdb().recents
						.containsRecentImage(imageFileName)) {
					continue;
				} else if (app.getdb().recents
						.containsVeryRecentItem(nameOfCorrect)) {
					continue;

				}
				drawable = app.getdb().imageMan.getImage(imageFileName);
				if (drawable == null) {
					nullsToReport.append(imageFileName + " ");
					continue;
				}
			} else if (c < 300) {
				if (app.getdb().recents.containsVeryRecentImage(imageFileName)) {
					continue;
				} else if (app.getdb().recents
						.containsVeryRecentItem(nameOfCorrect)) {
					continue;

				}
				drawable = app.getdb().imageMan.getImage(imageFileName);

				if (drawable == null) {
					nullsToReport.append(imageFileName + " ");
					continue;
				}
			} else if (c < 400) { // dl more images
				shouldDownloadMore = true;
				if (app.getdb().recents.containsVeryRecentImage(imageFileName)) {
					continue;
				} else if (app.getdb().recents
						.containsSuperRecentItem(nameOfCorrect)) {
					continue;

				}
				drawable = app.getdb().imageMan.getImage(imageFileName);
				if (drawable == null) {
					nullsToReport.append(imageFileName + " ");
					continue;
				}
			} else if (c < 1500) {
				if (app.getdb().recents.containsSuperRecentImage(imageFileName)) {
					continue;
				} else if (app.getdb().recents
						.containsSuperRecentItem(nameOfCorrect)) {
					continue;

				}
				drawable = app.getdb().imageMan.getImage(imageFileName);
				if (drawable == null) {
					nullsToReport.append(imageFileName + " ");
					continue;
				}
			} else {
				drawable = app.getdb().imageMan.getImage(imageFileName);
				if (drawable == null) {
					nullsToReport.append(imageFileName + " ");
					continue;
				}
			}
			// All file names that failed to load are reported together once an image is chosen.
			if (nullsToReport.length() > 0) {
				app.report("nulls drawables in gameMan "
						+ nullsToReport.toString(), 10);
			}
			// Auto-download runs at most once per 6000 ms, based on the shared timestamp
			// preference that thinkAhead also updates.
			if (shouldDownloadMore
					&& app.prefs.getLong("timeOfLastAutoDownload", 0) + 6000 < System
							.currentTimeMillis()
					&& app.prefs.getBoolean("downloadImagesEnabled", true)) {
				downloadMoreImages(5, null);
				app.prefs
						.edit()
						.putLong("timeOfLastAutoDownload",
								System.currentTimeMillis()).commit();
			}

			if (debug) Log.w("wtf", "c after breaking " + c);

			if (debug) {
				long tq = System.currentTimeMillis() - t0;
				Log.v("wtf", "time to pick image for question " + tq);
			}

			final ArrayList<String> options = new ArrayList<String>();
			options.add(nameOfCorrect);
			// Recording the image and item here is what later attempts test against in the recency
			// filters.
			app.getdb().recents.addRecentImage(imageFileName);
			app.getdb().recents.addRecentItem(nameOfCorrect);

			final int numImagesForItem = app.getdb().imageMan
					.getTotalNumImagesForItem(correctItem);
			final ItemInfo correctItemInfo = new ItemInfo(correctItem,
					numImagesForItem);
			// Each candidate's difficulty is its difference from the correct item plus a random
			// value in [0,1), so ties break differently each question.
			for (ItemInfo gi : itemInfos) {
				gi.difficulty = (float) (correctItemInfo.getDifferenceFrom(gi) + Math
						.random());
			}
			if (debug)
				Log.v("wtf", "the hardest choices for "
						+ correctItem.userVisibleName + "   :::::::::::");

			Collections.sort(this.itemInfos);
			float hardest = 0;
			// Sums positions 1 to 3 and the last three positions after sorting by ItemInfo's
			// ordering; position 0 is left out of the first sum.
			for (int i = 1; i < Math.min(4, itemInfos.size()); i++) {
				final ItemInfo gi = itemInfos.get(i);
				hardest += gi.difficulty;
			}
			float easiest = 0;

			for (int i = itemInfos.size() - 1; i > Math.max(itemInfos.size() - 4, -1); i--) {
				final ItemInfo gi = itemInfos.get(i);
				easiest += gi.difficulty;
			}
			float percDiff = app.prefs.getInt("difficulty", 50) / 100f;

			float spread = Math.abs(hardest - easiest);
			// With easiest 9, hardest 3 and difficulty 50, spread is 6 and the target sum is 9 - 6
			// * 0.5 = 6.
			float desiredSimSum = (easiest - (spread * percDiff));

			if (debug) {
				Log.v("wtf", "spread " + spread);
				Log.v("wtf", "easiest " + easiest);
				Log.v("wtf", "hardest " + hardest);
				Log.v("wtf", "desired sim sum " + desiredSimSum);
			}

			// get 3 closest diff to desired

			ArrayList<Integer> indicesToAdd = new ArrayList<Integer>(4);
			float currDiffOfI;
			float desDiff = 0;
			int indexOfSmallestDiff = 0;
			// Greedy pick: each round targets the remaining sum divided by the picks left and
			// takes the closest unused item whose name is not already an option. Continuing the
			// example, the first target is 2; picking 2.2 leaves 3.8, so the next target is 1.9,
			// and the last pick targets whatever remains.
			for (int n = 3; n > 0; n--) {
				desDiff = (desiredSimSum / n);
				float smallestDiff = 10000;
				for (int i = 0; i < itemInfos.size(); i++) {
					currDiffOfI = Math.abs(itemInfos.get(i).difficulty
							- desDiff);
					if (currDiffOfI < smallestDiff
							&& !indicesToAdd.contains(i)
							&& !options.contains(itemInfos.get(i).item.userVisibleName)) {
						smallestDiff = currDiffOfI;
						indexOfSmallestDiff = i;
					}
				}

				desiredSimSum = desiredSimSum
						- itemInfos.get(indexOfSmallestDiff).difficulty;

				indicesToAdd.add(indexOfSmallestDiff);
				options.add(itemInfos.get(indexOfSmallestDiff).item.userVisibleName);
			}

			final Question q = new Question(drawable, nameOfCorrect, options,
					imageFileName, correctItem.wikiUrl);
			final long te = System.currentTimeMillis() - t0;
			Ut.avgQuestionTimes.add((int) te);
			final NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);
			if (debug) Log.v(
					"wtf",
					"time to make question " + te + "     avg "
							+ nf.format(Ut.getAvQuestionTime()));

			// thinkAhead is synchronized on this object, so the thread waits until makeQuestion
			// returns and releases the lock.
			new Thread(new Runnable() {
				@Override
				public void run() {
					thinkAhead();
				}
			}).start();

			return q;
		}
	}

	synchronized void thinkAhead() {
		final long t0 = System.currentTimeMillis();

		if (this.matchingImagesOnDevice == null
				|| this.nameToMatchingItemsMap == null
				|| this.matchingItems == null) {
			buildLists();
		}
		// images not shown recently
		final ArrayList<String> temp = new ArrayList<String>();
		for (String fn : this.matchingImagesOnDevice) {
			if (app.getdb().recents.containsRecentImage(fn) == false) {
				temp.add(fn);
			}
		}

		// distinct item names among those images
		HashSet<String> hs = new HashSet<String>();
		for (String s : temp) {
			// Derives the item name from the file name: the text before "__", with underscores
			// turned into spaces.
			final String itemName = s.split("__")[0].replaceAll("_", " ");
			hs.add(itemName);

		}
		final int questionsLeft = this.numQuestions - this.answeredQuestions;
		// Downloads when fewer than ten distinct unseen items beyond the remaining questions
		// exist; with 3 questions left it needs more than 13 names, and a 7% chance triggers it
		// anyway.
		if ((questionsLeft + 10) > hs.size() || Math.random() < .07) {
			if (this.debug) Log.v("wtf",
					"game manger thought ahead and is downloading more images");
			// Throttled to once per 12000 ms using the same timestamp as makeQuestion.
			if (app.prefs.getBoolean("downloadImagesEnabled", true)
					&& app.prefs.getLong("timeOfLastAutoDownload", 0) + 12000 < System
							.currentTimeMillis()) {
				downloadMoreImages(10, null);
				app.prefs
						.edit()
						.putLong("timeOfLastAutoDownload",
								System.currentTimeMillis()).commit();
			}

		}
		if (debug) {
			final long te = System.currentTimeMillis() - t0;
			Log.v("wtf", "--- time to think ahead " + te);
		}
	}

	/**
	 * Starts a downloader only when none exists or the previous one has finished; the criteria are
	 * read fresh from userData, not from this object's copies.
	 */
	public synchronized void downloadMoreImages(int n, Handler handler) {
		if (this.bid == null || !this.bid.isAlive()) {
			final ArrayList<String> in = (ArrayList<String>) app.getdb().imageMan
					.getImagesToDownloadForItems(
							app
									.getdb()
									.uniqueItems
									.getItemsMatchingCriteria(
											app.getdb().userData
													.getCopyOfIncludes(),
											app.getdb().userData
													.getCopyOfExcludes()).first, n)

			;
			int numThreads = 2;
			this.bid = new BulkImageDownloader(app, in, numThreads, handler);
			this.bid.start();
		}
	}

	public synchronized int getNumImagesOnDevice() {
		if (this.matchingImagesOnDevice == null
				|| this.nameToMatchingItemsMap == null
				|| this.matchingItems == null)
			buildLists();
		// Re-queries the device on every call so images fetched since the last build are counted.
		this.matchingImagesOnDevice = app.getdb().imageMan
				.getImagesOnDeviceForItems(matchingItems);
		return this.matchingImagesOnDevice.size();
	}

	/**
	 * Transient lists are not written; they are rebuilt on the next call that needs them.
	 */
	public synchronized void saveGameManager() {
		Ut.writeSerialized(this, "gameMan", app);

	}

}
