// Stand-in for the Scoreloop SDK, a score service that is not rebuilt here: scores are kept in memory for this run.
package com.scoreloop.client.android.core.controller;

import android.os.Handler;
import android.os.Looper;

/** answers its observer later on the main thread, as the service's answers arrive */
public abstract class RequestController {
    private final RequestControllerObserver observer;

    RequestController(RequestControllerObserver observer) {
        this.observer = observer;
    }

    void answer(final Exception failure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (failure == null) observer.requestControllerDidReceiveResponse(RequestController.this);
                else observer.requestControllerDidFail(RequestController.this, failure);
            }
        });
    }
}
