// Stand-in for Google Analytics' obfuscated entry point (com.google.android.gms.analytics.c), which
// is not served on Maven Central: a(context) gives the instance, a(key) a tracker for that key.
package com.google.android.gms.analytics;

import android.content.Context;

public class c {

    public static c a(Context context) {
        return new c();
    }

    public f a(String trackingId) {
        return new f(trackingId);
    }
}
