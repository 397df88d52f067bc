// Stand-in for the Scoreloop SDK, a score service that is not rebuilt here: scores are kept in memory for this run.
package com.scoreloop.client.android.core.model;

public class SearchList {
    private static final SearchList GLOBAL = new SearchList(Long.MAX_VALUE);
    private static final SearchList TWENTY_FOUR_HOURS = new SearchList(24L * 60 * 60 * 1000);
    private final long maxAgeMillis;

    private SearchList(long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
    }

    public static SearchList getGlobalScoreSearchList() {
        return GLOBAL;
    }

    public static SearchList getTwentyFourHourScoreSearchList() {
        return TWENTY_FOUR_HOURS;
    }

    /** whether a score submitted at that time falls in this list */
    public boolean holds(long time, long now) {
        return now - time <= maxAgeMillis;
    }
}
