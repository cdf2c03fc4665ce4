/*
 * Stand-in for the app maker's ad library (not available; ads are not rebuilt).
 */
package com.lordavia.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.lordavia.ad.strategy.AdStrategy;

public class AdHelper {
    public static SplashAdManager createSplashAd(AdStrategy strategy) {
        return new SplashAdManager();
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
