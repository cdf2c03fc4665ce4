/*
 * Stand-in for the app maker's ad library (not available; ads are not rebuilt): has no ad to show
 * and says so.
 */
package com.lordavia.ad;

import android.view.ViewGroup;

import com.lordavia.ad.base.Ad;

public class SplashAdManager {
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setTargetActivity(Class<?> targetActivity) {
    }

    public void show(ViewGroup container) {
        if (this.callback != null) {
            this.callback.onUnavailable();
        }
    }

    public Ad getAd() {
        return null;
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public interface Callback {
        void onUnavailable();

        void onAdCreated(Ad ad);
    }
}
