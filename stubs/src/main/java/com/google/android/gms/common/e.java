// Stand-in for Google Play services' obfuscated availability check (com.google.android.gms.common.e):
// Play services count as available when their package, com.google.android.gms, is installed.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class e {
    static final String GMS_PACKAGE = "com.google.android.gms";

    public static int a(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException ex) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
