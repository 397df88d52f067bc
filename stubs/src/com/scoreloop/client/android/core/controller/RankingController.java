// Stand-in for the Scoreloop SDK, a score service that is not rebuilt here: scores are kept in memory for this run.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Ranking;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.SearchList;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;

/** the rank of a score is one more than the number of kept scores in the search list above it */
public class RankingController extends RequestController {
    private SearchList searchList = SearchList.getGlobalScoreSearchList();
    private Ranking ranking;

    public RankingController(RequestControllerObserver observer) {
        super(observer);
    }

    public void setSearchList(SearchList searchList) {
        this.searchList = searchList;
    }

    public Ranking getRanking() {
        return ranking;
    }

    public void loadRankingForScore(Score score) {
        ranking = new Ranking(rankOf(score.getResult()));
        answer(null);
    }

    public void loadRankingForUserInGameMode(User user, Integer mode) {
        long now = System.currentTimeMillis();
        Double best = null;
        for (Score s : Session.getCurrentSession().getScores()) {
            if (s.getUser() == user && s.getMode().equals(mode) && searchList.holds(s.getTime(), now)
                    && (best == null || s.getResult() > best)) best = s.getResult();
        }
        if (best == null) {
            answer(new IllegalStateException("no score for this user in this search list"));
        } else {
            ranking = new Ranking(rankOf(best));
            answer(null);
        }
    }

    private int rankOf(double result) {
        long now = System.currentTimeMillis();
        int rank = 1;
        for (Score s : Session.getCurrentSession().getScores()) {
            if (searchList.holds(s.getTime(), now) && s.getResult() > result) rank++;
        }
        return rank;
    }
}
