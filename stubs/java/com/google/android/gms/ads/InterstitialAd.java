package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads InterstitialAd (play-services-ads is not served): no ad ever
 * loads. loadAd reports "no fill" to the listener set at that time, isLoaded() stays false, and
 * show() shows nothing, so every flow goes on as it does without an ad.
 */
public class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Works without an ad unit id, while the Mobile Ads loadAd throws IllegalStateException when
     * none was set.
     */
    public void loadAd(AdRequest request) {
        final AdListener current = listener;
        if (current != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    current.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }
    }

    public boolean isLoaded() {
        return false;
    }

    /** An ad that is not loaded is not shown. */
    public void show() {
    }
}
