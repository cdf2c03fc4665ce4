/*
 * Offers three buttons that open a coupon page in a browser, the store page of one package, and a
 * store search for one publisher. They all share this activity as their click listener. The
 * toolbar becomes the action bar with an up arrow that finishes the screen. A NativeExpressAdView
 * is built in code, given a unit id and size, and added to ad_container.
 */
package com.lordavia.calculator.component;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.lordavia.calculator.R;
import com.lordavia.calculator.config.ConfigManager;
import com.lordavia.calculator.util.MarketLauncher;

public class GetMoreActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_get_more;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_request_coupon) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://coupon.example/"));
            startActivity(intent);
        } else if (v.getId() == R.id.btn_download_directly) {
            MarketLauncher.openMarketPage(this, "com.example.calculator.pro");
        } else if (v.getId() == R.id.btn_get_more_app) {
            MarketLauncher.openStoreLink(this, "market://search?q=pub:", "Example Publisher");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar((Toolbar) findView(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.get_more);
            // The home icon is hidden while the up arrow is shown. A press on the arrow arrives as
            // android.R.id.home in onOptionsItemSelected.
            getSupportActionBar().setDisplayShowHomeEnabled(false);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        findView(R.id.btn_request_coupon).setOnClickListener(this);
        findView(R.id.btn_download_directly).setOnClickListener(this);
        findView(R.id.btn_get_more_app).setOnClickListener(this);

        // add admob ad
        NativeExpressAdView adView = new NativeExpressAdView(this);
        // The unit id comes from ConfigManager. AdSize takes width and height in dp, so this asks
        // for 360 by 100 dp.
        adView.setAdUnitId(ConfigManager.getNativeAdMobUnitId(this));
        adView.setAdSize(new AdSize(360, 100));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        ((LinearLayout) findView(R.id.ad_container)).addView(adView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here. Returning false for other items leaves them to
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }
}
