/*
 * Checks that FacebookKeyHashDemoActivity shows, as the first child of its content view, the
 * Base64 form of the SHA-1 digest of the app's signing certificate. The test installs one
 * signature in Robolectric's package info, starts the activity, computes the same digest and
 * compares the text.
 */
package com.lordavia.calculator.component;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class FacebookKeyHashDemoActivityTest {

    @Test
    public void showsTheBase64ShaOfTheSigningCertificate() throws Exception {
        Signature certificate = new Signature("0123456789abcdef");
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Set before the activity is built, so that it is in place when the activity reads it.
        info.signatures = new Signature[]{certificate};

        FacebookKeyHashDemoActivity activity =
                Robolectric.buildActivity(FacebookKeyHashDemoActivity.class).setup().get();

        byte[] sha = MessageDigest.getInstance("SHA-1").digest(certificate.toByteArray());
        TextView shown = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Base64.DEFAULT ends with a line break, so the expected text includes one.
        assertEquals(Base64.encodeToString(sha, Base64.DEFAULT), shown.getText().toString());
    }
}
