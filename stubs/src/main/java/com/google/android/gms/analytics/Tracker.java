// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): it keeps
// the screen name and the two settings it is given and logs every hit instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> params = new HashMap<>();

    Tracker(String trackingId) {
        params.put("tid", trackingId);
    }

    /** Sets the screen name sent with later hits. */
    public void setScreenName(String screenName) {
        params.put("cd", screenName);
    }

    /** Sends a hit: here it is logged together with the tracker's settings. */
    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        Log.i("Analytics", "hit " + sent);
    }

    /** Sets the application name. */
    public void setAppName(String appName) {
        params.put("an", appName);
    }

    /** Sets the installer id. */
    public void setAppInstallerId(String installerId) {
        params.put("aiid", installerId);
    }
}
