/*
 * Loads the URL given in the SHARE_URL extra into a WebView and covers the page with a loading
 * view while each page loads. When navigation reaches the tweet completion page, it shows a toast
 * and finishes with RESULT_OK. A missing or empty URL finishes the activity at once, without
 * setting a layout.
 */
package com.lordavia.calculator.component;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lordavia.calculator.R;
import com.lordavia.calculator.util.ToastUtils;

public class TwitterShareActivity extends FragmentActivity {

    private WebView webView;
    private View loadingView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String url = getIntent().getStringExtra("SHARE_URL");

        // Finishes before setContentView, so webView and loadingView stay null on this path.
        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
            setContentView(R.layout.activity_twitter_share);
            webView = (WebView) findViewById(R.id.web_view);
            webView.setWebViewClient(new ShareWebViewClient());
            loadingView = findViewById(R.id.loading_layout);
            webView.loadUrl(url);
        }
    }

    /**
     * The loading view is shown when each page starts and hidden when it finishes.
     */
    class ShareWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the completion URL is intercepted: it shows a toast, sets RESULT_OK with an
            // empty intent and finishes. Returning true stops the WebView from loading that URL.
            // Any other URL returns false, so the WebView loads it itself.
            if (url.contains("twitter.com/intent/tweet/complete")) {
                ToastUtils.showToast(getApplicationContext(), getString(R.string.share_success));
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                return true;
            } else {
                return false;
            }
        }
    }
}
