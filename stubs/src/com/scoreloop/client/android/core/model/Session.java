// Stand-in for the Scoreloop SDK, a score service that is not rebuilt here: scores are kept in memory for this run.
package com.scoreloop.client.android.core.model;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static final Session CURRENT = new Session();
    private final User user = new User();
    private final List<Score> scores = new ArrayList<Score>();

    public static Session getCurrentSession() {
        return CURRENT;
    }

    public User getUser() {
        return user;
    }

    /** the scores submitted so far, as the service keeps them */
    public synchronized List<Score> getScores() {
        return new ArrayList<Score>(scores);
    }

    public synchronized void addScore(Score score) {
        scores.add(score);
    }
}
