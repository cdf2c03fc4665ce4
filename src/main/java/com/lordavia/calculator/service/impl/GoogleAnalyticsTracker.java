/*
 * Sends screen views and events to Google Analytics through a tracker that is created lazily, and
 * only once an analytics key is configured. Until a key exists, every call is silently skipped. A
 * static instance is shared app-wide.
 */
package com.lordavia.calculator.service.impl;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lordavia.calculator.config.ConfigManager;

public class GoogleAnalyticsTracker implements com.lordavia.calculator.service.AnalyticsTracker {

    private Tracker tracker = null;
    private Context context = null;
    static com.lordavia.calculator.service.AnalyticsTracker instance = null;

    public GoogleAnalyticsTracker(Context context) {
        this.context = context;
    }

    /**
     * When the key is empty the tracker stays null. Creation is then retried on each call, and the
     * caller drops the hit.
     */
    private Tracker getTracker() {
        if (tracker == null) {
            //Please make sure that you create one and only one Tracker object.
            String googleAnalyticsKey = ConfigManager.getInstance(context).getConfiguration().getAnalyticsKey();
            if (!TextUtils.isEmpty(googleAnalyticsKey)) {
                tracker = GoogleAnalytics.getInstance(context).newTracker(googleAnalyticsKey);
                // Each hit from this tracker carries these fixed installer and app-name values.
                tracker.setAppInstallerId("google_play_free");
                tracker.setAppName("Free");
            }
        }
        return tracker;
    }

    /**
     * Lazily created with the first context given; later contexts are ignored.
     */
    public static final com.lordavia.calculator.service.AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker(context);
        }
        return instance;
    }

    @Override
    public void trackScreen(String screenName) {
        if (getTracker() != null) {
            getTracker().setScreenName(screenName);
            getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void trackEvent(String category, String action, String label) {
        HitBuilders.EventBuilder build = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        // An empty or null label is left off the event rather than sent blank.
        if (!TextUtils.isEmpty(label)) {
            build.setLabel(label);
        }
        if (getTracker() != null) {
            getTracker().send(build.build());
        }
    }
}
