// Stand-in for Google Analytics' entry point, GoogleAnalytics (com.google.android.gms.analytics); the
// real one sends hits to Google's servers, which aren't here: getInstance gives the instance,
// newTracker a tracker for a tracking id.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
