/*
 * Tests SplashActivity's start sequence: an agreement dialog on first start, a runtime request for
 * the storage, phone and location permissions still missing, a settings dialog after a denial, and
 * then a delayed hand-off to MainActivity. Dialog buttons are pressed on the latest dialog,
 * permission answers are fed back through onRequestPermissionsResult, and time is moved by idling
 * the main looper. Started activities are read from the application's shadow, whose queue also
 * receives the permission request intent, so each read both checks one start and consumes it.
 */
package com.lordavia.calculator.component;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lordavia.calculator.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] OTHERS = {"android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Application shadow shared by all the helpers: it records started activities and holds
     * granted permissions.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private static SplashActivity start(Intent intent) {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Presses a button of the newest dialog, taken as an AlertDialog, then runs what the click
     * posted.
     */
    private static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Answers the permission request as the system would, granting or denying every permission. */
    private void answer(SplashActivity activity, PermissionsRequest request, boolean grant) {
        // Requesting permissions starts this system action, which must be taken off the queue
        // before the later checks for MainActivity.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", app.getNextStartedActivity().getAction());
        // PERMISSION_GRANTED is 0, so the fresh array already reads as all granted; a denial fills
        // it instead.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // The permissions are also granted in the shadow, so a later check of them sees the
            // grant.
            app.grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(getMainLooper()).idle();
    }

    /** The shimmer's animation frames move the clock a little on each idle: waits get a margin. */
    private void assertMainOpenedOnceAfterWait(SplashActivity activity) {
        // Main opens between 2.9 s and 3.1 s of further clock, and no second start follows in the
        // next ten seconds.
        idleFor(2900);
        assertNull(app.getNextStartedActivity());
        idleFor(200);
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        idleFor(10000);
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void firstStartAsksAgreementThenPermissionsThenOpensMainOnce() {
        SplashActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        // The request is delayed: there is none 200 ms after agreeing, and one by 350 ms.
        idleFor(200);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        idleFor(150);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1024, request.requestCode);
        // Storage permissions come first, then the phone and location ones.
        assertArrayEquals(new String[]{STORAGE[0], STORAGE[1], OTHERS[0], OTHERS[1], OTHERS[2]},
                request.requestedPermissions);
        answer(activity, request, true);
        assertMainOpenedOnceAfterWait(activity);
    }

    @Test
    public void declineFinishesWithoutMain() {
        SplashActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Declining the agreement finishes the splash at once; nothing is requested or opened
        // later.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        idleFor(10000);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void deniedPermissionsDialogOpensSettingsOrGoesOnWithout() {
        // Storage is already granted, so only the other three permissions are requested.
        app.grantPermissions(STORAGE);
        SplashActivity activity = start(new Intent(Intent.ACTION_MAIN));
        click(DialogInterface.BUTTON_POSITIVE);
        idleFor(350);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(OTHERS, request.requestedPermissions);
        answer(activity, request, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.request_permissions),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The denial dialog's positive button leads to this app's details page in settings and
        // ends the splash.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = app.getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());

        // Second start: the agreement is remembered; this time Cancel goes on without the permissions.
        activity = start(new Intent(Intent.ACTION_MAIN));
        // No agreement dialog this time: the request is already there after start, and it is
        // denied again.
        answer(activity, shadowOf(activity).getLastRequestedPermission(), false);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertMainOpenedOnceAfterWait(activity);
    }

    @Test
    public void laterStartSkipsAgreementIgnoresBackAndResumeActionOpensNoMain() {
        app.grantPermissions(STORAGE);
        app.grantPermissions(OTHERS);
        start(new Intent(Intent.ACTION_MAIN));
        // Kept so the test can show that the next start opens no new dialog.
        Dialog agreement = ShadowDialog.getLatestDialog();
        click(DialogInterface.BUTTON_POSITIVE);
        // With everything granted, agreeing leads straight to the timed start of main, checked
        // after 3.3 s.
        idleFor(3300);
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        SplashActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertSame(agreement, ShadowDialog.getLatestDialog());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back is ignored while the splash waits.
        assertFalse(activity.isFinishing());
        // setup() already ran the shimmer's first frames for about 2 s of the clock.
        idleFor(3300);
        // No request is made when every permission is already granted.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        // Started with the resume action, the splash waits and then finishes without opening main.
        activity = start(new Intent("MVT_ACTION_RESUME_SPLASH_SHOW"));
        idleFor(3300);
        assertTrue(activity.isFinishing());
        assertNull(app.getNextStartedActivity());
    }
}
