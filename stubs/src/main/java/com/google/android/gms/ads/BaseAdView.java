// Stand-in for the Google Mobile Ads SDK's BaseAdView (com.google.android.gms.ads), the base of its
// ad views: an empty view that keeps its unit id and size; a request is answered with no ad, so it
// never shows anything.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** Loads an ad for the request: there is none to show. */
    public void loadAd(AdRequest request) {
    }

    /** Pauses the view. */
    public void pause() {
    }

    /** Resumes the view. */
    public void resume() {
    }

    /** Destroys the view: it holds nothing to release. */
    public void destroy() {
    }
}
