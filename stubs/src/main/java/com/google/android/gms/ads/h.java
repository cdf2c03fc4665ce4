// Stand-in for the Google Mobile Ads SDK's obfuscated interstitial ad (com.google.android.gms.ads.h):
// each request is answered, on the main thread, with "no fill", so the ad is never loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class h {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private a_2 listener;
    private String adUnitId;

    public h(Context context) {
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Requests an ad: the listener hears that none is available. */
    public void a(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Whether an ad is loaded: never. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void b() {
    }
}
