// Stand-in for the ad SDK's AdRequest (the ad SDK is not served): a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    /** The error code a load reports when no ad is to be had. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
