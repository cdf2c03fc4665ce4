// Stand-in for the Google Mobile Ads SDK's AdListener (com.google.android.gms.ads): loaded, failed to
// load, opened and closed. Every method does nothing.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
