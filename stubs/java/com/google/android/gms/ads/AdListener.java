package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener (ads are not rebuilt here): the callbacks the app
 * overrides, doing nothing by default.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
