package com.lordavia.calculator.service.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lordavia.calculator.config.ConfigManager;

/**
 * Analytics implementation that silently drops calls when no analytics key is configured.
 */
public class GoogleAnalyticsTracker implements com.lordavia.calculator.service.AnalyticsTracker {

    private com.google.android.gms.analytics.f tracker = null;
    private Context context = null;
    static com.lordavia.calculator.service.AnalyticsTracker instance = null;

    public GoogleAnalyticsTracker(Context context) {
        this.context = context;
    }

    /**
     * Creates the tracker once on first use; when the key is empty it stays null and creation is
     * retried on every call.
     */
    private com.google.android.gms.analytics.f getTracker() {
        if (tracker == null) {
            //Please make sure that you create one and only one Tracker object.
            String googleAnalyticsKey = ConfigManager.getInstance(context).getConfiguration().getAnalyticsKey();
            if (!TextUtils.isEmpty(googleAnalyticsKey)) {
                tracker = com.google.android.gms.analytics.c.a(context).a(googleAnalyticsKey);
                tracker.c("google_play_free");
                tracker.b("Free");
            }
        }
        return tracker;
    }

    /**
     * Lazily created singleton; not synchronized and keeps the first Context passed.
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
            getTracker().a(screenName);
            getTracker().a(new com.google.android.gms.analytics.d.c().a());
        }
    }

    @Override
    public void trackEvent(String category, String action, String label) {
        // The event is built even when no tracker exists and is then discarded.
        com.google.android.gms.analytics.d.a_2 build = new com.google.android.gms.analytics.d.a_2().a(category).b(action);
        // An empty label is omitted rather than sent.
        if (!TextUtils.isEmpty(label)) {
            build.c(label);
        }
        if (getTracker() != null) {
            getTracker().a(build.a());
        }
    }
}
