// Stand-in for the Scoreloop SDK, a score service that is not rebuilt here: scores are kept in memory for this run.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.Session;

public class ScoreController extends RequestController {
    public ScoreController(RequestControllerObserver observer) {
        super(observer);
    }

    public void submitScore(Score score) {
        score.submitted(Session.getCurrentSession().getUser(), System.currentTimeMillis());
        Session.getCurrentSession().addScore(score);
        answer(null);
    }
}
