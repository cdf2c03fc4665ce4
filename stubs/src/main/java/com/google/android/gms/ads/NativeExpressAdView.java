// Stand-in for the Google Mobile Ads SDK's NativeExpressAdView (com.google.android.gms.ads), the
// view of a native ad of a given size.
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
