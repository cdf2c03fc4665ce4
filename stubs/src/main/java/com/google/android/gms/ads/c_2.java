// Stand-in for the Google Mobile Ads SDK's obfuscated ad request (com.google.android.gms.ads.c)
// and its builder: the same empty request as AdRequest.
package com.google.android.gms.ads;

public class c_2 extends AdRequest {

    public static class a_2 {
        public c_2 a() {
            return new c_2();
        }
    }
}
