/*
 * Drives the get-more screen end to end under Robolectric: the screen is opened from the
 * calculator's button with the intent that button starts, then its title, ad slot, three link
 * buttons and the Up item are checked. Each link is checked through the ACTION_VIEW intent that
 * its click starts. The download button is clicked twice, so that the second click sees a store
 * activity registered with the package manager. A local proxy runs for each test, and afterwards
 * it is stopped and the singletons are reset.
 */
package com.lordavia.calculator.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.NativeExpressAdView;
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

@RunWith(RobolectricTestRunner.class)
public class GetMoreActivityTest {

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

    /**
     * Clicks the view with this id and returns the data of the intent the click started.
     * getNextStartedActivity consumes that intent, so each call sees only its own click, and a
     * click that starts nothing fails on the null intent.
     */
    private static Uri click(GetMoreActivity activity, int id) {
        activity.findViewById(id).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getData();
    }

    @Test
    public void opensCouponAndStorePagesAndUpFinishes() {
        MainActivity calculator = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        calculator.findViewById(R.id.btn_get_more).performClick();
        Intent intent = shadowOf(calculator).getNextStartedActivity();
        // Built from the intent the calculator started, so whatever that intent carries reaches
        // the screen as it would on a device.
        GetMoreActivity activity = Robolectric.buildActivity(GetMoreActivity.class, intent).setup().get();

        assertEquals(activity.getString(R.string.get_more), activity.getSupportActionBar().getTitle());
        ViewGroup ads = activity.findViewById(R.id.ad_container);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof NativeExpressAdView);

        assertEquals(Uri.parse("http://coupon.example/"), click(activity, R.id.btn_request_coupon));
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.calculator.pro"),
                click(activity, R.id.btn_download_directly));
        assertEquals(Uri.parse("https://play.google.com/store/search?q=pub:Example Publisher"),
                click(activity, R.id.btn_get_more_app));

        // Until some activity resolves the market details intent, the download button gives the
        // web page. Once this store entry answers that intent, the same button gives the market
        // URI instead.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        Uri details = Uri.parse("market://details?id=com.example.calculator.pro");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, details), store);
        assertEquals(details, click(activity, R.id.btn_download_directly));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
