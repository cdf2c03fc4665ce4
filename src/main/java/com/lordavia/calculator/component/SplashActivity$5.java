package com.lordavia.calculator.component;

import com.lordavia.ad.SplashAdManager;
import com.lordavia.ad.base.Ad;
import com.lordavia.ad.base.SplashAd;

/**
 * Receives splash ad manager events for the splash screen.
 */
final class SplashActivity$5 implements SplashAdManager.Callback {
    final SplashActivity activity;

    SplashActivity$5(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onUnavailable() {
        // No ad is available, so the screen falls back to the plain 3000 ms wait.
        this.activity.scheduleJump(3000);
    }

    @Override
    public final void onAdCreated(Ad ad) {
        // Attaches the splash listener only if the ad has none, so an existing listener is never
        // replaced.
        if ((ad instanceof SplashAd) && ((SplashAd) ad).getListener() == null) {
            ((SplashAd) ad).setListener(new SplashActivity$5$1(this, (SplashAd) ad));
        }
    }
}
