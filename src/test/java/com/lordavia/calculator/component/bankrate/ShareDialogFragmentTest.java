package com.lordavia.calculator.component.bankrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.lordavia.calculator.R;
import com.lordavia.calculator.TestSupport;
import com.lordavia.calculator.component.FacebookShareActivity;
import com.lordavia.calculator.component.GooglePlusShareActivity;
import com.lordavia.calculator.component.TwitterShareActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogFragmentTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /** Shows the dialog as the calculator does and taps the icon at the position. */
    public static Intent tapShareIcon(int position) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShareDialogFragment dialog = ShareDialogFragment.newInstance();
        dialog.show(activity.getSupportFragmentManager(), "ShareDialogFragment");
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = dialog.getDialog().findViewById(R.id.grid_view);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    private static List<Object> icons() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShareDialogFragment dialog = ShareDialogFragment.newInstance();
        dialog.show(activity.getSupportFragmentManager(), "ShareDialogFragment");
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = ((GridView) dialog.getDialog().findViewById(R.id.grid_view)).getAdapter();
        Object[] items = new Object[adapter.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = adapter.getItem(i);
        }
        return Arrays.asList(items);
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
        assertEquals(TwitterShareActivity.class.getName(), tapShareIcon(0).getComponent().getClassName());
        assertEquals(FacebookShareActivity.class.getName(), tapShareIcon(1).getComponent().getClassName());
        assertEquals(GooglePlusShareActivity.class.getName(), tapShareIcon(2).getComponent().getClassName());
    }
}
