/*
 * Shares text built by ShareHelper to the Google+ app through a ShareCompat text intent aimed at
 * one fixed package and activity class. onCreate first checks Google Play services. If the check
 * is not SUCCESS, it shows managed dialog 1 and skips sharing. The activity finishes when the
 * share activity returns any result or when an error dialog is cancelled.
 */
package com.lordavia.calculator.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lordavia.calculator.R;
import com.lordavia.calculator.util.ShareHelper;

/**
 * Share to Google Plus
 */
public class GooglePlusShareActivity extends FragmentActivity implements DialogInterface.OnCancelListener {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, including a cancel, ends this activity.
        finish();
    }

    private void shareToGooglePlus() {
        Intent intent = null;
        try {
            String text = ShareHelper.buildShareText(this, true);
            // setClassName pins the intent to that one component. When that app is missing,
            // startActivityForResult throws ActivityNotFoundException, a toast is shown instead
            // and the activity finishes.
            intent = ShareCompat.IntentBuilder.from(this).setText(text).getIntent()
                    .setClassName("com.google.android.apps.plus",
                            "com.google.android.libraries.social.gateway.GatewayActivity");
            // The request code is never checked, because any result finishes the activity.
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.plus_generic_error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // showDialog(1) goes through onCreateDialog(1), which builds the dialog for id 1.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
            showDialog(1);
            return;
        }
        shareToGooglePlus();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                // Availability is checked again when the dialog is built. If it has become
                // SUCCESS, null is returned and no dialog appears.
                int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                if (errorCode == ConnectionResult.SUCCESS) {
                    return null;
                } else if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                    // Recoverable errors get the Play services error dialog with request code 3,
                    // and cancelling it calls onCancel here.
                    return GooglePlayServicesUtil.getErrorDialog(errorCode, this, 3, this);
                } else {
                    // For any other error code, a cancelable generic message is shown, and
                    // cancelling it also ends the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    AlertDialog genericErrorDialog = builder
                            .setMessage(R.string.plus_generic_error)
                            .setCancelable(true)
                            .setOnCancelListener(this).create();
                    return genericErrorDialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }
}
