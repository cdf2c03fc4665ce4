/*
 * Holds banner ad views by integer key and passes lifecycle calls to each of them. Refreshing
 * either shows and loads every banner, or hides every banner, depending on the ad settings and
 * whether the network is available.
 */
package com.lordavia.calculator.ads;

import android.content.Context;
import android.view.View;

import com.lordavia.calculator.ads2.AdBannerView;
import com.lordavia.calculator.config.ConfigManager;
import com.lordavia.calculator.util.HttpHelper;

import java.util.HashMap;

public class AdGroup {

    private final HashMap<Integer, AdBannerView> adViews = new HashMap<>();
    private Context context;

    public AdGroup(Context context) {
        // Keeps the application context instead of the one passed in.
        this.context = context.getApplicationContext();
    }

    private boolean canShowAds() {
        // True only when ads in general and banners in particular are both enabled.
        return !(!ConfigManager.isShowAd(context) || !ConfigManager.isShowBanner(context));
    }

    public void destroy() {
        for (AdBannerView adView : adViews.values()) {
            if (adView != null) {
                adView.destroy();
            }
        }
    }

    public void pause() {
        for (AdBannerView adView : adViews.values()) {
            if (adView != null) {
                adView.pause();
            }
        }
    }

    public void refresh() {
        for (AdBannerView adView : adViews.values()) {
            if (adView != null) {
                // Both checks are repeated for each banner; when either fails, the banner is
                // hidden with GONE and no load is requested.
                if (canShowAds() && HttpHelper.isNetworkAvailable(context)) {
                    adView.setVisibility(View.VISIBLE);
                    adView.loadAd();
                } else {
                    adView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void resume() {
        for (AdBannerView adView : adViews.values()) {
            if (adView != null) {
                adView.resume();
            }
        }
    }
}
