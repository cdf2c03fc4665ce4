// Stand-in for the Google Mobile Ads SDK's obfuscated ad view (com.google.android.gms.ads.i): an
// empty banner view that keeps its unit id and size and never gets an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class i extends e_2 {
    private String adUnitId;
    private AdSize adSize;

    public i(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }
}
