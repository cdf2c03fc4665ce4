// Stand-in for the Google Mobile Ads SDK's obfuscated ad listener (com.google.android.gms.ads.a):
// a() loaded, a(errorCode) failed to load, b() opened, c() closed. Every method does nothing.
package com.google.android.gms.ads;

public abstract class a_2 {
    public void a() {
    }

    public void a(int errorCode) {
    }

    public void b() {
    }

    public void c() {
    }
}
