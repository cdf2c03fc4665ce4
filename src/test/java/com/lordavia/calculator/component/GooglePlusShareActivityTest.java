/*
 * Checks GooglePlusShareActivity in its three outcomes. Without Play services it shows an error
 * dialog and ends once that dialog is cancelled. With services but no app that takes the share, it
 * toasts and finishes. Otherwise it starts an explicit ACTION_SEND to the share target and
 * finishes when the result comes back. The share intent comes from tapping a share icon in the
 * bank-rate share dialog, so both screens are exercised together.
 */
package com.lordavia.calculator.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusShareActivityTest {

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
    public void withoutPlayServicesTheErrorDialogEndsTheScreen() {
        Activity activity = Robolectric.buildActivity(GooglePlusShareActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // The screen must stay open while the dialog shows, and finish only after the cancel has
        // run through the main looper.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendsTheTextToGooglePlusOrToastsWhenItIsMissing() {
        ShareDialogFragmentTest.installPlayServices();
        // With checkActivities on, Robolectric rejects a started intent that no installed activity
        // resolves, which stands for the target app being absent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent intent = ShareDialogFragmentTest.tapShareIcon(2);

        Activity missing = Robolectric.buildActivity(GooglePlusShareActivity.class, intent).setup().get();
        assertEquals(missing.getString(R.string.plus_generic_error), ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());

        // with Google+ installed
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Turning the check off lets the explicit intent through, so it is recorded and can be
        // inspected.
        Activity activity = Robolectric.buildActivity(GooglePlusShareActivity.class, intent).setup().get();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.google.android.apps.plus",
                "com.google.android.libraries.social.gateway.GatewayActivity"), sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String content = activity.getString(R.string.share_content);
        // The text is the shared content, a newline, the app's store link and a trailing newline.
        assertEquals(content + "\nhttps://play.google.com/store/apps/details?id=com.lordavia.calculator\n",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // A cancelled result is enough to finish the screen.
        shadowOf(activity).receiveResult(sent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
