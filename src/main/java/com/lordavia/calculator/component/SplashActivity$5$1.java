package com.lordavia.calculator.component;

import android.util.Log;
import android.view.ViewGroup;

import com.lordavia.ad.AdConfig;
import com.lordavia.ad.base.SplashAd;

/**
 * Reacts to splash ad events and decides when to leave the splash screen.
 */
final class SplashActivity$5$1 implements SplashAd.Listener {
    private SplashAd splashAd;
    private SplashActivity$5 callback;

    SplashActivity$5$1(SplashActivity$5 callback, SplashAd splashAd) {
        this.callback = callback;
        this.splashAd = splashAd;
    }

    @Override
    public final void onDismissed() {
        // The ad ended, so the timeout must not fire as well.
        this.callback.activity.handler.removeCallbacks(this.callback.activity.adTimeoutTask);
        // A dismissed "vlion" ad does not navigate from here; on a resume launch it only sets
        // MainActivity.vlionSplashShown.
        if (this.splashAd.getPlatform().equals("vlion")) {
            if (!this.callback.activity.showMain) {
                MainActivity.vlionSplashShown = true;
                return;
            }
            return;
        }
        this.callback.activity.goToMain();
    }

    @Override
    public final void onClicked() {
        // The jump is postponed for 1000 ms so the click can open its target first; onPause
        // cancels it if the screen loses focus.
        this.callback.activity.jumpPending = true;
        this.callback.activity.handler.postDelayed(this.callback.activity.pendingJumpTask, 1000);
    }

    @Override
    public final void onError(String str) {
        Log.e("SplashActivity", str);
        this.callback.activity.shimmerView.stopShimmerAnimation();
        this.callback.activity.handler.removeCallbacks(this.callback.activity.adTimeoutTask);
        if (this.splashAd.getPlatform().equals("vlion")) {
            if (!this.callback.activity.showMain) {
                MainActivity.vlionSplashShown = true;
            }
            // A failing "vlion" ad moves on through the same 1000 ms postponed jump as a click,
            // not right away.
            this.callback.activity.jumpPending = true;
            this.callback.activity.handler.postDelayed(this.callback.activity.pendingJumpTask, 1000);
            return;
        }
        this.callback.activity.goToMain();
    }

    @Override
    public final void onShown() {
        this.callback.activity.shimmerView.stopShimmerAnimation();
        this.callback.activity.handler.removeCallbacks(this.callback.activity.adTimeoutTask);
        // For the "facebook" platform the container gets the ad background color once the ad is
        // shown; the container reference is weak and may be cleared.
        if (AdConfig.getInstance().isPlatform("facebook") && this.callback.activity.adContainer != null && this.callback.activity.adContainer.get() != null) {
            ((ViewGroup) this.callback.activity.adContainer.get()).setBackgroundColor(this.callback.activity.backgroundColor);
        }
    }
}
