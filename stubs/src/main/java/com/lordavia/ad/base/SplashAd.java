/*
 * Stand-in for the app maker's ad library (not available; ads are not rebuilt): a splash ad.
 */
package com.lordavia.ad.base;

public interface SplashAd extends Ad {
    String getAdUrl();

    String getPlatform();

    Listener getListener();

    void setListener(Listener listener);

    interface Listener {
        void onDismissed();

        void onClicked();

        void onError(String message);

        void onShown();
    }
}
