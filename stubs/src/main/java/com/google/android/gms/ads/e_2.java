// Stand-in for the Google Mobile Ads SDK's obfuscated banner view (com.google.android.gms.ads.e):
// an empty view; a request is answered with no ad, so it never shows anything.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class e_2 extends FrameLayout {

    public e_2(Context context) {
        super(context);
    }

    /** Loads an ad for the request: there is none to show. */
    public void a(AdRequest request) {
    }

    /** Reloads the last request: still no ad. */
    public void a() {
    }

    /** Pauses the view. */
    public void b() {
    }

    /** Resumes the view. */
    public void c() {
    }

    /** Destroys the view: it holds nothing to release. */
    public void destroy() {
    }
}
