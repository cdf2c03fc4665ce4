package com.lordavia.calculator.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires once when the ad configuration has loaded; it unregisters itself and clears the field so
 * onDestroy does not unregister it again.
 */
final class SplashActivity$4 extends BroadcastReceiver {
    private SplashActivity activity;

    SplashActivity$4(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.activity.unregisterReceiver(this.activity.configReceiver);
        this.activity.configReceiver = null;
        this.activity.checkAndRequestPermissions();
    }
}
