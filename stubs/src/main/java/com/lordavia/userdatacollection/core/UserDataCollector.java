/*
 * Stand-in for the app maker's user-data-collection library (not available): asks for and
 * remembers the user's agreement to data collection.
 */
package com.lordavia.userdatacollection.core;

import android.app.Activity;

import a.a.b_2;

public interface UserDataCollector {
    /**
     * Emits true once the user has agreed (at once when an earlier agreement is remembered), false
     * when the user declines.
     */
    b_2<Boolean> checkAgreement(Activity activity, boolean showDialog);
}
