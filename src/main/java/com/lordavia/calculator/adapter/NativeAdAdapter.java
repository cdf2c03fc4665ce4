/*
 * Base for lists that mix native ad rows with data rows, keeping one ad view per ad name across
 * rebinds. An item reports whether it is an ad, which picks view type 1 or 0 and therefore the
 * layout index. Binding an ad reuses a cached view or creates and loads a new one, then moves it
 * into the row's container.
 */
package com.lordavia.calculator.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.lordavia.calculator.config.ConfigManager;
import com.lordavia.calculator.provider.NativeAdItem;

import java.util.HashMap;

public abstract class NativeAdAdapter extends BaseListAdapter {

    protected HashMap<String, NativeExpressAdView> adViews = new HashMap<>();

    protected Context context;

    public NativeAdAdapter(Context context) {
        this.context = context;
    }

    /**
     * The first bind of a name creates the view with a fixed 360x100 size and starts its load;
     * later binds of that name reuse it without a new request.
     */
    protected void bindAd(BaseViewHolder holder, NativeAdItem item) {
        AdViewHolder viewHolder = (AdViewHolder) holder;
        String name = item.getAdName();
        NativeExpressAdView adView = null;
        if (adViews.containsKey(name)) {
            adView = adViews.get(name);
        }
        if (adView == null) {
            adView = new NativeExpressAdView(context);
            adView.setAdUnitId(ConfigManager.getNativeAdMobUnitId(context));
            adView.setAdSize(new AdSize(360, 100));
            adView.loadAd(new AdRequest.Builder().build());
        }
        adViews.put(name, adView);
        // A container that already holds a child keeps it, and the cached view for this name is
        // not added.
        if (viewHolder.adContainer.getChildCount() == 0) {
            // A cached view may still sit in another holder's container; it moves to this one.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            viewHolder.adContainer.addView(adView);
        }
    }

    @Override
    public int getViewTypeAt(int position) {
        return ((NativeAdItem) getItem(position)).isAd() ? 1 : 0;
    }

}
