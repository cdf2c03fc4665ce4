package com.lordavia.calculator.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.lordavia.calculator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwitterShareActivityTest {

    private static final String URL = "https://twitter.com/intent/tweet?text=hi";

    @Test
    public void loadsTheTweetPageAndFinishesOnCompletion() {
        Intent intent = new Intent().putExtra("SHARE_URL", URL);
        Activity activity = Robolectric.buildActivity(TwitterShareActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().onPageStarted(webView, URL, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_layout).getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_layout).getVisibility());

        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "https://twitter.com/intent/tweet/complete?x=1"));
        assertEquals(activity.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyUrlFinishesAtOnce() {
        ActivityController<TwitterShareActivity> controller =
                Robolectric.buildActivity(TwitterShareActivity.class, new Intent()).create();
        assertTrue(controller.get().isFinishing());
    }
}
