/*
 * Shows and logs a Base64 SHA digest of every signing certificate of this app's own package. A
 * bare TextView is the whole content view. Each certificate's bytes go through a new SHA
 * MessageDigest before encoding.
 */
package com.lordavia.calculator.component;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.widget.TextView;

import com.lordavia.calculator.util.DebugLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * KeyHash generator
 */
public class FacebookKeyHashDemoActivity extends FragmentActivity {
    TextView textView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        setContentView(textView);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Each signature overwrites the text, so the last one stays on screen while all of
            // them are logged.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT wraps lines and ends the output with a newline, and that newline
                // is part of both the shown and the logged string.
                String sign = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                textView.setText(sign);
                DebugLog.logInfo("KeyHash:", sign);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}
