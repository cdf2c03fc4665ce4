package com.lordavia.calculator.component;

import android.content.IntentFilter;

import com.lordavia.ad.AdConfig;

/**
 * Runs after the short delay that follows agreement; waits for the ad configuration before
 * checking permissions.
 */
final class SplashActivity$3$1 implements Runnable {
    private SplashActivity$3 consumer;

    SplashActivity$3$1(SplashActivity$3 consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void run() {
        SplashActivity splashActivity = this.consumer.activity;
        if (AdConfig.getInstance().isConfigLoaded()) {
            splashActivity.checkAndRequestPermissions();
            return;
        }
        // The receiver is created only once and stays referenced so onDestroy can unregister it.
        if (splashActivity.configReceiver == null) {
            splashActivity.configReceiver = new SplashActivity$4(splashActivity);
        }
        splashActivity.registerReceiver(splashActivity.configReceiver, new IntentFilter("com.lordavia.ad.action.configuration.load"));
    }
}
