// Stand-in for Google Analytics' obfuscated tracker (com.google.android.gms.analytics.f): it keeps
// the screen name and the two settings it is given and logs every hit instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class f {
    private final Map<String, String> params = new HashMap<>();

    f(String trackingId) {
        params.put("tid", trackingId);
    }

    /** Sets the screen name sent with later hits. */
    public void a(String screenName) {
        params.put("cd", screenName);
    }

    /** Sends a hit: here it is logged together with the tracker's settings. */
    public void a(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        Log.i("Analytics", "hit " + sent);
    }

    /** Sets the application name. */
    public void b(String appName) {
        params.put("an", appName);
    }

    /** Sets the installer id. */
    public void c(String installerId) {
        params.put("aiid", installerId);
    }
}
