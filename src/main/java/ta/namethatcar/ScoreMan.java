/*
 * Submits scores to Scoreloop and fetches all-time and 24-hour ranks, storing them in app.prefs
 * and calling app.updateScores after each successful response. An upload starts a chain: its
 * response loads the user's global rank, whose response loads today's rank. A separate controller
 * pair ranks a given score for the last game. Every controller reports to this observer, which
 * routes responses by reference.
 */
package ta.namethatcar;

import com.scoreloop.client.android.core.controller.RankingController;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.ScoreController;
import com.scoreloop.client.android.core.controller.ScoresController;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.SearchList;
import com.scoreloop.client.android.core.model.Session;

public class ScoreMan implements RequestControllerObserver {


	/**
	 * One controller per request kind lets the callbacks tell responses apart by reference.
	 */
	final ScoreController scoreController;
	final RankingController globalRankingController;
	final RankingController todaysRankingController;
	final RankingController globalRankingControllerForScore;
	final RankingController todaysRankingControllerForScore;
	final ScoresController scoresController;
	
	MyApp app;

	public ScoreMan(MyApp app) {
		this.app  = app;
		scoreController = new ScoreController(this);
		globalRankingController = new RankingController(this);
		todaysRankingController = new RankingController(this);
		// The ForScore pair ranks an arbitrary score and writes its own keys, so a last-game
		// lookup leaves the best-rank keys untouched.
		globalRankingControllerForScore = new RankingController(this);
		todaysRankingControllerForScore = new RankingController(this);
		scoresController = new ScoresController(this);
		globalRankingController.setSearchList(SearchList.getGlobalScoreSearchList());
		todaysRankingController.setSearchList(SearchList.getTwentyFourHourScoreSearchList());
		globalRankingControllerForScore.setSearchList(SearchList.getGlobalScoreSearchList());
		todaysRankingControllerForScore.setSearchList(SearchList.getTwentyFourHourScoreSearchList());
		scoresController.setMode(0);
		
		
	}
	
	public void printScores() {
		scoresController.setSearchList(SearchList
                .getTwentyFourHourScoreSearchList());
		// No branch below matches scoresController, so this response only triggers updateScores.
		scoresController.loadRangeForUser(Session.getCurrentSession().getUser());

	}
	
	
	public void uploadScore(double scoreToUpload) {
		Score score = new Score(Double.valueOf(scoreToUpload), null);
		
		score.setMode(0);

		scoreController.submitScore(score);
		
	}
	
	public void getUserRankings() {
		// Saved before the asynchronous loads, so it is recorded even if they fail;
		// timeOfRankingsUpdateSuccess is written only on a today's-rank response.
		app.prefs.edit().putLong("lastTimeRankingsRefreshed", System.currentTimeMillis()).commit();
		globalRankingController.loadRankingForUserInGameMode(Session.getCurrentSession().getUser(), 0);
		todaysRankingController.loadRankingForUserInGameMode(Session.getCurrentSession().getUser(), 0);
	}
	

	public void getRankingForScore(double d) {
		app.prefs.edit().putLong("lastTimeRankingsRefreshed", System.currentTimeMillis()).commit();
		Score score = new Score(Double.valueOf(d), null);
		// One Score goes to both controllers; results arrive separately as lastGameRank and
		// lastGameTodaysRank.
		globalRankingControllerForScore.loadRankingForScore(score );
		todaysRankingControllerForScore.loadRankingForScore(score );
	}
	
	
	@Override 
	public void requestControllerDidFail(RequestController controller, Exception exception) {
		// Every failure is ignored, so prefs keep their previous ranks and updateScores is not
		// called.
		if(controller == scoreController) {
		} else if(controller == todaysRankingController) {
		} else if (controller == globalRankingController) {
		} else if(controller == globalRankingControllerForScore) {
			
		}
		
	}

	@Override
    public void requestControllerDidReceiveResponse(RequestController controller) {
		int r;
		// The global-user response also starts a today's-rank load, so getUserRankings, which
		// starts both directly, loads today's rank twice.
		if(controller == scoreController ) {
			// score is uploaded,  now get user's ranks.
			globalRankingController.loadRankingForUserInGameMode(Session.getCurrentSession().getUser(), 0);			
		} else if(controller == globalRankingController ) {
			r = globalRankingController.getRanking().getRank();
			app.prefs.edit().putInt("bestRankForAllTime", r).commit();
			todaysRankingController.loadRankingForUserInGameMode(Session.getCurrentSession().getUser(), 0);
		} else if(controller == globalRankingControllerForScore) {
			r = globalRankingControllerForScore.getRanking().getRank();
			app.prefs.edit().putInt("lastGameRank", r).commit();
		}
		else if(controller == todaysRankingController  ) {
			r = todaysRankingController.getRanking().getRank();
			app.prefs.edit().putInt("bestRankForToday", r).commit();
			app.prefs.edit().putLong("timeOfRankingsUpdateSuccess", System.currentTimeMillis()).commit();
		} else if(controller == todaysRankingControllerForScore ) {
			r = todaysRankingControllerForScore.getRanking().getRank();
			app.prefs.edit().putInt("lastGameTodaysRank", r).commit();
			app.prefs.edit().putLong("timeOfRankingsUpdateSuccess", System.currentTimeMillis()).commit();
		}
		// Runs after every successful response, including intermediate chain steps, so one upload
		// calls it three times.
		app.updateScores();
		
	}
	
}
