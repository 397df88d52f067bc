// Stand-in for the Scoreloop SDK, a score service that is not rebuilt here: scores are kept in memory for this run.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.SearchList;
import com.scoreloop.client.android.core.model.User;

public class ScoresController extends RequestController {
    public ScoresController(RequestControllerObserver observer) {
        super(observer);
    }

    public void setMode(Integer mode) {
    }

    public void setSearchList(SearchList searchList) {
    }

    public void loadRangeForUser(User user) {
        answer(null);
    }
}
