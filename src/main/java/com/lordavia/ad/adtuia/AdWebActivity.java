/*
 * Shows a web page whose address arrives in the "url" intent extra, inside a WebView with
 * JavaScript and DOM storage on and caching off. The WebChromeClient drives the progress bar. The
 * WebViewClient shows the loading view when each page starts, hides it when the page finishes,
 * shortens the page title for the title bar and, for the starting URL or hosts with one checked
 * suffix, schedules resetScaleTask through scheduleScaleReset. Close finishes the activity, while
 * the back button and the hardware back key step through WebView history first. An empty or absent
 * extra finishes the activity right after setup.
 */
package com.lordavia.ad.adtuia;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AdWebActivity extends FragmentActivity {
    private WebView webView;
    private TextView titleView;
    private String targetUrl;
    private ProgressBar progressBar;
    private View loadingView;
    private Handler handler = new Handler();
    /**
     * Puts the WebView's X and Y scale back to 1. It runs through handler, which is bound to the
     * thread that created the activity.
     */
    private Runnable resetScaleTask = new Runnable() {

        @Override
        public void run() {
            webView.setScaleX(1.0f);
            webView.setScaleY(1.0f);
        }
    };
    private View retryView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuia_web);
        titleView = (TextView) findViewById(R.id.tv_title);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        loadingView = findViewById(R.id.view_loading);
        retryView = findViewById(R.id.view_retry);
        //开启javascript
        webView = (WebView) findViewById(R.id.webView1);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // enable document storage
        settings.setDomStorageEnabled(true);
        //指定编码格式
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setBuiltInZoomControls(false);
        // Together with the next line, pages are laid out at their viewport width and then shown
        // zoomed out to fit the screen.
        settings.setUseWideViewPort(true);// 这个很关键
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        //开启自动加载图片
        settings.setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d("AdWebActivity", "newProgress" + newProgress);
                // At 100 both the bar and the loading overlay disappear. Below 100 the bar is
                // shown again if hidden, so a later load brings it back after an earlier one
                // completed.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE)
                        progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links are loaded in this same WebView and consumed; any other
                // scheme returns false and is left to the WebView's default handling.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingView.setVisibility(View.GONE);
                String title = view.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    // Titles of 9 or more characters become their first 7 characters plus "...",
                    // so a 12-character title turns into 10 characters while an 8-character title
                    // is shown whole. An empty or null title leaves the previous text.
                    if (title.length() >= 9) {
                        titleView.setText(title.substring(0, 7) + "...");
                    } else {
                        titleView.setText(title);
                    }
                }
                // This is an exact string comparison with the starting address, so a redirect to a
                // different URL falls through to the host check below.
                if (url.equals(targetUrl)) {
                    scheduleScaleReset();
                } else {
                    Uri uri = Uri.parse(url);
                    if (!TextUtils.isEmpty(uri.getHost()) && uri.getHost().endsWith("tuiapple.com")) {
                        scheduleScaleReset();
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start, including redirects and reloads, resets the bar to 0 and hides
                // the retry view.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                retryView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the hardware back key in onKeyDown, this button never leaves the
                // activity; with no history it does nothing.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            targetUrl = intent.getStringExtra("url");
            // finish() does not end onCreate early, but with an empty address nothing is loaded.
            if (TextUtils.isEmpty(targetUrl))
                finish();
            else {
                retryView.setVisibility(View.GONE);
                webView.loadUrl(targetUrl);
            }

        } else {
            finish();
        }
    }

    // Resets the page scale 500 ms after the latest request
    private void scheduleScaleReset() {
        // Cancelling first keeps at most one pending reset, so calls at 0 ms and 300 ms yield a
        // single reset at 800 ms.
        handler.removeCallbacks(resetScaleTask);
        handler.postDelayed(resetScaleTask, 500);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed only while the WebView has history; otherwise the default handling
        // applies, which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
