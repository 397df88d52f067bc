// Stand-in for the Scoreloop SDK, a score service that is not rebuilt here: scores are kept in memory for this run.
package com.scoreloop.client.android.core.model;

public class Ranking {
    private final Integer rank;

    public Ranking(Integer rank) {
        this.rank = rank;
    }

    public Integer getRank() {
        return rank;
    }
}
