/*
 * Keeps one interstitial ad loaded and shows it on request, tells registered listeners about load,
 * open and close events, and reloads after each close. A failed load also reaches listeners as a
 * load event with a false result and schedules a retry eight seconds later. When show is called
 * before an ad is ready, or while ads are off, the request can be kept pending and is tried again
 * on the next load event.
 */
package com.lordavia.calculator.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lordavia.calculator.config.ConfigManager;
import com.lordavia.calculator.util.DebugLog;

import java.util.Vector;

public class InterstitialAdHelper {


    private Context context;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;
    /**
     * Bound to the main looper so the delayed retry runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Vector<AdListener> listeners = new Vector<>();

    /**
     * Set by a show request that could not be met; the next load callback clears it and calls show
     * again.
     */
    private boolean pendingShow = false;

    public InterstitialAdHelper(Context context) {
        this.context = context.getApplicationContext();
        initAd();
    }

    private void initAd() {
        DebugLog.logInfo("InterstitialAdHelper", "init");
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                notifyAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                DebugLog.logInfo("InterstitialAdHelper", String.format("InterstitialAd onAdFailedToLoad (%s)", "errorCode:" + errorCode));
                // If a show is pending, show(true) runs here while nothing is loaded and sets the
                // flag again, so the request survives each failed retry until a load succeeds.
                notifyAdLoaded();
                // retry loading after a delay
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAd();
                    }
                }, 8000);
            }

            @Override
            public void onAdOpened() {
                notifyAdOpened();
            }

            @Override
            public void onAdClosed() {
                notifyAdClosed();
                // Starts the next load at once so a later show has an ad ready.
                loadAd();
            }

        });
        // The unit id and request are set up before the first load; each later load reuses the
        // same request object.
        interstitialAd.setAdUnitId(ConfigManager.getInterstitialAdMobUnitId(context));
        adRequest = new AdRequest.Builder().build();
        loadAd();
    }

    private void loadAd() {
        DebugLog.logInfo("InterstitialAdHelper", "loadAd");
        interstitialAd.loadAd(adRequest);
    }

    private void notifyAdLoaded() {
        DebugLog.logInfo("InterstitialAdHelper", "notifyAdLoaded");
        for (AdListener listener : listeners) {
            listener.onAdLoaded(isLoaded());
        }
        if (pendingShow) {
            pendingShow = false;
            show(true);
        }
    }

    private void notifyAdClosed() {
        DebugLog.logInfo("InterstitialAdHelper", "notifyAdClosed");
        for (AdListener listener : listeners) {
            listener.onAdClosed();
        }
    }

    private void notifyAdOpened() {
        DebugLog.logInfo("InterstitialAdHelper", "notifyAdOpened");
        for (AdListener listener : listeners) {
            listener.onAdOpened();
        }
    }

    /**
     * Passing false when no ad can be shown clears any request that was pending, rather than only
     * skipping this one.
     */
    public void show(boolean pendingShow) {
        if (interstitialAd.isLoaded() && ConfigManager.isShowAd(context)) {
            interstitialAd.show();
        } else {
            this.pendingShow = pendingShow;
        }
    }


    public boolean isLoaded() {
        return interstitialAd.isLoaded();
    }


    public interface AdListener {

        void onAdOpened();

        void onAdLoaded(boolean success);

        void onAdClosed();
    }
}
