// Stand-in for the InMobi SDK, a service that is not rebuilt here: a view that shows no ad.
package com.inmobi.androidsdk;

public class IMAdRequest {
    public enum ErrorCode { NO_FILL, NETWORK_ERROR }

    public void setTestMode(boolean testMode) {
    }
}
