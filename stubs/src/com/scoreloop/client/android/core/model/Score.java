// Stand-in for the Scoreloop SDK, a score service that is not rebuilt here: scores are kept in memory for this run.
package com.scoreloop.client.android.core.model;

import java.util.Map;

public class Score {
    private final Double result;
    private Integer mode = 0;
    private User user;
    private long time;

    public Score(Double result, Map<String, Object> context) {
        this.result = result;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public Integer getMode() {
        return mode;
    }

    public Double getResult() {
        return result;
    }

    public User getUser() {
        return user;
    }

    public long getTime() {
        return time;
    }

    /** marks the score as submitted now by the user */
    public void submitted(User user, long time) {
        this.user = user;
        this.time = time;
    }
}
