/*
 * Drives AdWebActivity through Robolectric's shadow WebView. The test calls the WebViewClient and
 * WebChromeClient callbacks itself, then reads back what the activity did to its views, its title,
 * the WebView's history and its own finishing state. A second test starts it without a url extra.
 */
package com.lordavia.ad.adtuia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdWebActivityTest {

    private static final String URL = "https://ads.example/landing";

    @Test
    public void loadsTheUrlShortensTitlesAndStepsBack() {
        AdWebActivity activity = Robolectric.buildActivity(AdWebActivity.class,
                new Intent().putExtra("url", URL)).setup().get();
        WebView webView = activity.findViewById(R.id.webView1);
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        TextView title = activity.findViewById(R.id.tv_title);
        assertEquals(URL, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.view_retry).getVisibility());

        client.onPageStarted(webView, URL, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_loading).getVisibility());
        // Progress 100 hides the progress bar.
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());

        // the shadow's page title is the loaded address
        webView.setScaleX(2f);
        client.onPageFinished(webView, URL);
        assertEquals(View.GONE, activity.findViewById(R.id.view_loading).getVisibility());
        // A title longer than 8 characters is cut to its first 7 followed by "..."; the
        // 8-character title below stays whole.
        assertEquals("https:/...", title.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1f, webView.getScaleX(), 0f);

        // Two history entries let the back steps below take effect.
        shadow.pushEntryToHistory(URL);
        shadow.pushEntryToHistory("12345678");
        client.onPageFinished(webView, "12345678");
        assertEquals("12345678", title.getText().toString());

        // http addresses are loaded by the activity and reported as handled; other schemes such as
        // tel: are left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://ads.example/next"));
        assertEquals("http://ads.example/next", shadow.getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(webView, "tel:123"));
        shadow.pushEntryToHistory("http://ads.example/next");

        // Both the back button and the back key call goBack, and the key event is reported as
        // consumed.
        activity.findViewById(R.id.back).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, shadow.getGoBackInvocations());
        // With three entries, two steps back reach the first one.
        assertFalse(webView.canGoBack());
        // Stepping back does not close the activity; the close button does.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishesWithoutUrl() {
        AdWebActivity activity = Robolectric.buildActivity(AdWebActivity.class, new Intent()).setup().get();
        assertTrue(activity.isFinishing());
    }
}
