/*
 * Opens a store page and prefers the Play Store app. The prefix and suffix form a URL, the package
 * manager lists the activities that can view it, and the first one from com.android.vending is
 * targeted and started. When none is found, a play.google.com web URL chosen by the prefix is
 * opened instead.
 */
package com.lordavia.calculator.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class MarketLauncher {
    private static final String MARKET_APP_URL_PREFIX = "market://details?id=";

    public static final void openMarketPage(final Context context, final String packageName) {
        openStoreLink(context, MARKET_APP_URL_PREFIX, packageName);
    }

    public static final void openStoreLink(final Context context, final String urlPrefix, final String suffix) {
        final String marketUrl = urlPrefix + suffix;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(marketUrl));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        boolean validMarketApp = false;
        for (ResolveInfo info : activities) {
            String pkgName = info.activityInfo.packageName;
            if (pkgName.equals("com.android.vending")) {
                validMarketApp = true;
                intent.setPackage(pkgName);
                context.startActivity(intent);
                break;
            }
        }

        if (!validMarketApp) {
            String webUrl;
            // A details prefix maps to that package's page and a search prefix to a publisher
            // search. Any other prefix falls back to this app's own page and drops the suffix.
            if (urlPrefix.contains("details")) {
                webUrl = "https://play.google.com/store/apps/details?id=" + suffix;
            } else if (urlPrefix.contains("search")) {
                webUrl = "https://play.google.com/store/search?q=pub:" + suffix;
            } else {
                webUrl = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
            context.startActivity(intent);
        }
    }
}
