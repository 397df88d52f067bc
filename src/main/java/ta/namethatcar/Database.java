package ta.namethatcar;

import android.util.Log;

/***
 * loads and holds the app's persisted data managers
 *
 */
public class Database {
	MyApp app;
	public ImageMan imageMan;
	public UniqueItems uniqueItems;
	public UserData userData;
	public Recents recents;
	public GameMan gameMan;
		
	public Database(MyApp app) {
		this.app = app;
		userData = (UserData)Ut.readSerialized("userData2", app);
		if(userData==null) {
			Log.v("wtf", "userData was null");
			userData = new UserData(app);
			// reset the catsHash and the current update intervals
			// and leave the invalidUntil alone
			app.prefs.edit().putInt("catsHash", Integer.MIN_VALUE / 2).commit();
			app.prefs.edit().putLong("timeOfUpdateCatsAndUrlsAndImagesIntervalSuccess", 1L).commit();
			app.prefs.edit().putLong("timeOfUpdateCatsAndUrlsAndImagesIntervalAttempt", 1L).commit();	
		}
		// The app reference is assigned whether the object was loaded from storage or freshly
		// created.
		userData.app = app;
		
		imageMan = (ImageMan)Ut.readSerialized("imageMan", app);
		if(imageMan==null) {
			Log.v("wtf", "imageMan was null");
			imageMan = new ImageMan(app);
			// reset the catsHash and the current update
			// intervals and leave the invalidUntil alone
			app.prefs.edit().putInt("catsHash", Integer.MIN_VALUE / 2).commit();
			app.prefs.edit().putLong("timeOfUpdateCatsAndUrlsAndImagesIntervalSuccess", 1L).commit();
			app.prefs.edit().putLong("timeOfUpdateCatsAndUrlsAndImagesIntervalAttempt", 1L).commit();			
		}
		imageMan.app = app;
				
		uniqueItems = (UniqueItems) Ut.readSerialized("uniqueItems", app);
		if(uniqueItems==null) {
			uniqueItems = new UniqueItems(app);
			// reset the catsHash and the update intervals
			// , leave the invalidUntil alone
			app.prefs.edit().putInt("catsHash", Integer.MIN_VALUE / 2).commit();
			app.prefs.edit().putLong("timeOfUpdateCatsAndUrlsAndImagesIntervalSuccess", 1L).commit();
			app.prefs.edit().putLong("timeOfUpdateCatsAndUrlsAndImagesIntervalAttempt", 1L).commit();			
		}
		uniqueItems.app = app;
		
		recents = (Recents)Ut.readSerialized("recents", app);
		// A missing recents file only yields an empty object; none of the preference resets apply
		// to it.
		if(recents==null)
			recents = new Recents();
		recents.app = app;
	}
	
	
	/**
	 * The game manager is read from storage on first request. If no stored one exists, a new game
	 * with duration 10 is made.
	 */
	public GameMan getGameManager() {
		if(gameMan == null) {
			inflateGameManager();
		}
		if(gameMan==null){
			gameMan = new GameMan(app);
			gameMan.setGameDuration(10);
		}
		return(gameMan);
	}
	
	private void inflateGameManager() {
		gameMan = (GameMan)Ut.readSerialized("gameMan", app);
		if(gameMan!=null) gameMan.app = app;
	}
	
	/**
	 * This only replaces the cached instance; nothing is written to storage here.
	 */
	public void setGameManager(GameMan gameMan) {
		this.gameMan = gameMan;
	}

}
