/*
 * Starts FacebookShareActivity with the Facebook SDK set up as in the app and checks the share
 * dialog it opens and the toast it shows for each outcome. share takes the next activity started
 * for a result and asserts that it is the SDK's FacebookActivity. Each test then hands a protocol
 * result intent back through receiveResult, as the SDK does when its dialog returns, and checks
 * that the activity finishes.
 */
package com.lordavia.calculator.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.NativeProtocol;
import com.lordavia.calculator.R;
import com.lordavia.calculator.TestSupport;
import com.lordavia.calculator.component.bankrate.ShareDialogFragmentTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The real Facebook SDK: its background work (app settings, install ping, event upload) would reach
 * Facebook's servers, so it is not run, events are only flushed on request, and any request
 * still made goes to a local proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareActivityTest {

    private HttpServer proxy;

    @Before
    public void setUp() throws Exception {
        // The calculator proxy serves http, and the https properties point at the same port.
        proxy = ShareDialogFragmentTest.startCalculatorProxy();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(proxy.getAddress().getPort()));
        // A no-op executor: submitted tasks are dropped, not queued.
        FacebookSdk.setExecutor(task -> { });
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        // Granted so that the SDK sees the permission as held under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // the SDK initializes itself through the provider the manifest declares
        ProviderInfo provider = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.lordavia.calculator.FacebookInitProvider", 0);
        // The class is loaded by the name the package manager reports, and setupContentProvider
        // creates the provider under that authority; resolveContentProvider returns null when the
        // manifest does not declare it.
        Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                provider.authority);
    }

    @After
    public void tearDown() throws Exception {
        // Clears both proxy settings and the app's singletons, so that neither SDK state nor the
        // database carries into the next test.
        TestSupport.stopProxy(proxy);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        TestSupport.resetSingletons();
    }

    private static ShadowActivity.IntentForResult share(Activity activity) {
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());
        return dialog;
    }

    @Test
    public void showsTheLinkShareAndToastsSuccess() {
        // The intent a tap on the share icon sends.
        Intent intent = ShareDialogFragmentTest.tapShareIcon(1);
        Activity activity = Robolectric.buildActivity(FacebookShareActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult dialog = share(activity);
        Bundle params = NativeProtocol.getMethodArgumentsFromIntent(dialog.intent).getBundle("params");
        // The shared link is the app's store listing.
        assertEquals("https://play.google.com/store/apps/details?id=com.lordavia.calculator", params.getString("link"));

        Bundle result = new Bundle();
        result.putString("post_id", "1_2");
        // RESULT_OK with a post_id in the result bundle is a completed share.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(dialog.intent, result, null));
        assertEquals(activity.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
        // A success both toasts and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anErrorToastsFailure() {
        // With no extras the activity still opens the dialog.
        Activity activity = Robolectric.buildActivity(FacebookShareActivity.class).setup().get();
        ShadowActivity.IntentForResult dialog = share(activity);
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(dialog.intent, null, new FacebookException("denied")));
        assertEquals(activity.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
