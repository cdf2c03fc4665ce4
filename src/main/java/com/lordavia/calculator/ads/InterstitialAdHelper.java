package com.lordavia.calculator.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.h;
import com.lordavia.calculator.config.ConfigManager;
import com.lordavia.calculator.util.DebugLog;

import java.util.Vector;

/**
 * Keeps one interstitial loaded on the main looper and forwards its events to registered
 * listeners.
 */
public class InterstitialAdHelper {


    private Context context;
    private h interstitialAd;
    private c_2 adRequest;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Vector<AdListener> listeners = new Vector<>();

    private boolean pendingShow = false;

    public InterstitialAdHelper(Context context) {
        this.context = context.getApplicationContext();
        initAd();
    }

    private void initAd() {
        DebugLog.logInfo("InterstitialAdHelper", "init");
        interstitialAd = new h(context);
        interstitialAd.a(new com.google.android.gms.ads.a_2() {
            @Override
            public void a() {
                super.a();
                notifyAdLoaded();
            }

            @Override
            public void a(int errorCode) {
                super.a(errorCode);
                DebugLog.logInfo("InterstitialAdHelper", String.format("InterstitialAd onAdFailedToLoad (%s)", "errorCode:" + errorCode));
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
            public void b() {
                notifyAdOpened();
            }

            @Override
            public void c() {
                notifyAdClosed();
                loadAd();
            }

        });
        interstitialAd.a(ConfigManager.getInterstitialAdMobUnitId2(context));
        adRequest = new c_2.a_2().a();
        loadAd();
    }

    private void loadAd() {
        DebugLog.logInfo("InterstitialAdHelper", "loadAd");
        interstitialAd.a(adRequest);
    }

    private void notifyAdLoaded() {
        DebugLog.logInfo("InterstitialAdHelper", "notifyAdLoaded");
        for (AdListener listener : listeners) {
            listener.onAdLoaded(isLoaded());
        }
        // The flag is cleared before show so a still-unloaded ad leaves it set again rather than
        // looping here.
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
     * When the ad is not ready or ads are disabled, the argument decides whether the next load
     * event shows it.
     */
    public void show(boolean pendingShow) {
        if (interstitialAd.a() && ConfigManager.isShowAd2(context)) {
            interstitialAd.b();
        } else {
            this.pendingShow = pendingShow;
        }
    }


    public boolean isLoaded() {
        return interstitialAd.a();
    }


    public interface AdListener {

        void onAdOpened();

        void onAdLoaded(boolean success);

        void onAdClosed();
    }
}
