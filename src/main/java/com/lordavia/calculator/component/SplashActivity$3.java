package com.lordavia.calculator.component;

import io.reactivex.functions.Consumer;

/**
 * Handles the agreement result, which is a Boolean.
 */
final class SplashActivity$3 implements Consumer<Boolean> {
    final SplashActivity activity;

    SplashActivity$3(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Boolean agreed) {
        if (agreed) {
            // Waits 300 ms before checking the ad configuration.
            this.activity.handler.postDelayed(new SplashActivity$3$1(this), 300);
        } else {
            this.activity.finish();
        }
    }
}
