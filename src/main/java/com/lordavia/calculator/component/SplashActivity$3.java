package com.lordavia.calculator.component;

import a.a.c.b_2;

/**
 * Handles the agreement result, which is a Boolean.
 */
final class SplashActivity$3 implements b_2 {
    final SplashActivity activity;

    SplashActivity$3(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a(Object obj) {
        if (((Boolean) obj).booleanValue()) {
            // Waits 300 ms before checking the ad configuration.
            this.activity.handler.postDelayed(new SplashActivity$3$1(this), 300);
        } else {
            this.activity.finish();
        }
    }
}
