package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads AdListener (play-services-ads is not served). The stand-in ad
 * service never loads an ad, so a listener only ever hears onAdFailedToLoad.
 */
public class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
