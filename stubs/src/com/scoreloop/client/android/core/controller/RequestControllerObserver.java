// Stand-in for the Scoreloop SDK, a score service that is not rebuilt here: scores are kept in memory for this run.
package com.scoreloop.client.android.core.controller;

public interface RequestControllerObserver {
    void requestControllerDidFail(RequestController controller, Exception exception);
    void requestControllerDidReceiveResponse(RequestController controller);
}
