package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads AdRequest (play-services-ads is not served): a request carries
 * nothing, and the stand-in ad service fills none.
 */
public final class AdRequest {

    /** The error code a listener gets when no ad was available for a request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        /**
         * Builds an empty request; the real builder also takes keywords and extras.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
