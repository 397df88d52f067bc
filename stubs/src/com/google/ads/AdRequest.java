// Stand-in for the AdMob SDK (com.google.ads), a service that is not rebuilt here: a view that shows no ad.
package com.google.ads;

public class AdRequest {
    public enum ErrorCode { NO_FILL, NETWORK_ERROR }
}
