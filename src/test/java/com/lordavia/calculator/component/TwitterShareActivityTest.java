/*
 * Covers the two ways the calculator's first share icon shares to Twitter, under Robolectric. When
 * a text/plain ACTION_SEND resolves to the Twitter composer, the tap must start that composer with
 * the share text. When nothing resolves, the tap passes TwitterShareActivity a tweet page URL; its
 * WebView client toggles a loading overlay and finishes with RESULT_OK on the completion URL. Each
 * test starts the calculator's local proxy first, then stops it and resets the singletons
 * afterwards.
 */
package com.lordavia.calculator.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;

import com.lordavia.calculator.R;
import com.lordavia.calculator.TestSupport;
import com.sun.net.httpserver.HttpServer;
import com.lordavia.calculator.component.bankrate.ShareDialogFragmentTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwitterShareActivityTest {

    /**
     * Appended to the share text in both paths: after a newline in the ACTION_SEND text, and as
     * the url parameter of the tweet page.
     */
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.lordavia.calculator";

    private HttpServer proxy;

    @Before
    public void setUp() throws Exception {
        proxy = ShareDialogFragmentTest.startCalculatorProxy();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopProxy(proxy);
        TestSupport.resetSingletons();
    }

    @Test
    public void theTwitterAppGetsTheTextAsSend() {
        // Registering this ResolveInfo for a text/plain ACTION_SEND is what makes the tap take the
        // native path; the next test registers nothing and gets the web path.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);

        Intent sent = ShareDialogFragmentTest.tapShareIcon(0);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.twitter.composer.ComposerActivity", sent.getComponent().getClassName());
        String content = RuntimeEnvironment.getApplication().getString(R.string.share_content);
        // Expected text is the share_content string, a newline, the store URL and a trailing
        // newline.
        assertEquals(content + "\n" + STORE_URL + "\n", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutTheAppTheTweetPageLoadsAndFinishesOnCompletion() {
        Intent intent = ShareDialogFragmentTest.tapShareIcon(0);
        String content = RuntimeEnvironment.getApplication().getString(R.string.share_content);
        // The text parameter is expected as the raw string, with no URL encoding.
        String url = "https://twitter.com/intent/tweet?url=" + STORE_URL + "&text=" + content;
        assertEquals(url, intent.getStringExtra("SHARE_URL"));

        Activity activity = Robolectric.buildActivity(TwitterShareActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // The client's callbacks are called directly: a page start must show the loading layout,
        // and a page finish must hide it as INVISIBLE rather than GONE.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_layout).getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_layout).getVisibility());

        // A URL under tweet/complete counts as a finished share: the client reports it handled,
        // toasts share_success, sets RESULT_OK and finishes.
        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "https://twitter.com/intent/tweet/complete?x=1"));
        assertEquals(activity.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyUrlFinishesAtOnce() {
        // An Intent without SHARE_URL: only create() is run, and the activity must already be
        // finishing.
        ActivityController<TwitterShareActivity> controller =
                Robolectric.buildActivity(TwitterShareActivity.class, new Intent()).create();
        assertTrue(controller.get().isFinishing());
    }
}
