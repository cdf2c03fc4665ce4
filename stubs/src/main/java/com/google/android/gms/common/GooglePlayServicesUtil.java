// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common): the
// availability check of GooglePlayServicesUtilLight, and an error dialog that says Play services
// are missing.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public class GooglePlayServicesUtil extends GooglePlayServicesUtilLight {

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are missing on this device.")
                .setCancelable(true)
                .setOnCancelListener(cancelListener)
                .create();
    }
}
