/*
 * Tests the share dialog opened by the calculator's share button, and holds the static helpers
 * that the share path tests reuse. startCalculatorProxy sets up background work and the local 404
 * proxy. openCalculator and openDialog bring up MainActivity and the dialog. tapShareIcon clicks a
 * grid icon and returns the Intent the calculator started. The Google Plus icon depends on the
 * Play services package being installed, which installPlayServices fakes through the shadow
 * package manager.
 */
package com.lordavia.calculator.component.bankrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.lordavia.calculator.R;
import com.lordavia.calculator.TestSupport;
import com.lordavia.calculator.component.FacebookShareActivity;
import com.lordavia.calculator.component.GooglePlusShareActivity;
import com.lordavia.calculator.component.MainActivity;
import com.lordavia.calculator.component.TwitterShareActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The share dialog from the calculator's share button; also opens the share paths for their tests. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogFragmentTest {

    private HttpServer proxy;

    @Before
    public void setUp() throws Exception {
        proxy = startCalculatorProxy();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopProxy(proxy);
        TestSupport.resetSingletons();
    }

    /** The calculator's background work runs at once and its outside hosts answer 404 on 127.0.0.1. */
    public static HttpServer startCalculatorProxy() throws Exception {
        // Called from each setUp before any calculator is built, so every background task the
        // calculator starts runs inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HttpServer proxy = TestSupport.startProxy();
        // The root context matches every path and answers with an empty body.
        proxy.createContext("/", exchange -> TestSupport.respond(exchange, 404, ""));
        return proxy;
    }

    public static void installPlayServices() {
        // A bare PackageInfo with this package name is enough for the dialog to add the third
        // icon, as the first test below shows.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Presses the calculator's share button. */
    public static ShareDialogFragment openDialog(MainActivity calculator) {
        calculator.findViewById(R.id.btn_share).performClick();
        idle();
        // Null if the click did not show a dialog under this tag.
        return (ShareDialogFragment) calculator.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment");
    }

    public static MainActivity openCalculator() {
        MainActivity calculator = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return calculator;
    }

    /** Taps the icon at the position; the dialog closes and the started share path is returned. */
    public static Intent tapShareIcon(MainActivity calculator, int position) {
        ShareDialogFragment dialog = openDialog(calculator);
        GridView grid = dialog.getDialog().findViewById(R.id.grid_view);
        // The clicked view is built by the adapter itself, so the click does not depend on the
        // grid's laid-out children.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        idle();
        // A null fragment manager shows that the tap dismissed the dialog and detached it.
        assertNull(dialog.getFragmentManager());
        // getNextStartedActivity removes the intent it returns, so repeated taps on one calculator
        // each get their own start.
        return shadowOf(calculator).getNextStartedActivity();
    }

    public static Intent tapShareIcon(int position) {
        return tapShareIcon(openCalculator(), position);
    }

    /**
     * Opens a new calculator and dialog on every call; the items are drawable resource ids in grid
     * order.
     */
    private static List<Object> icons() {
        ListAdapter adapter = ((GridView) openDialog(openCalculator()).getDialog().findViewById(R.id.grid_view)).getAdapter();
        List<Object> icons = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            icons.add(adapter.getItem(i));
        }
        return icons;
    }

    @Test
    public void googlePlusIsOfferedOnlyWithPlayServices() {
        assertEquals(Arrays.<Object>asList(R.drawable.share_twitter_icon, R.drawable.share_facebook_icon), icons());
        installPlayServices();
        assertEquals(Arrays.<Object>asList(R.drawable.share_twitter_icon, R.drawable.share_facebook_icon,
                R.drawable.share_google_plus_icon), icons());
    }

    @Test
    public void eachIconStartsItsSharePathAndClosesTheDialog() {
        installPlayServices();
        MainActivity calculator = openCalculator();
        // Positions follow the icon order checked above: 0 Twitter, 1 Facebook, 2 Google Plus.
        assertEquals(TwitterShareActivity.class.getName(), tapShareIcon(calculator, 0).getComponent().getClassName());
        assertEquals(FacebookShareActivity.class.getName(), tapShareIcon(calculator, 1).getComponent().getClassName());
        assertEquals(GooglePlusShareActivity.class.getName(), tapShareIcon(calculator, 2).getComponent().getClassName());
    }
}
