// Stand-in for the Google Mobile Ads SDK's obfuscated ad size (com.google.android.gms.ads.d) with
// its standard banner sizes a to g; a negative width or height means full width or automatic height.
package com.google.android.gms.ads;

public class d_2 extends AdSize {
    public static final d_2 a = new d_2(320, 50);
    public static final d_2 b = new d_2(468, 60);
    public static final d_2 c = new d_2(320, 100);
    public static final d_2 d = new d_2(728, 90);
    public static final d_2 e = new d_2(300, 250);
    public static final d_2 f = new d_2(160, 600);
    public static final d_2 g = new d_2(-1, -2);

    public d_2(int width, int height) {
        super(width, height);
    }
}
