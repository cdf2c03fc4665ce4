// Stand-in for the Google Mobile Ads SDK's AdRequest (com.google.android.gms.ads); ads are not
// rebuilt here: a request carries nothing and is always answered with no ad.
package com.google.android.gms.ads;

public class AdRequest {
    /** The SDK's "no fill" error code: the request succeeded but no ad was available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
