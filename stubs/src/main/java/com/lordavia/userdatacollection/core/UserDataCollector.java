/*
 * Stand-in for the app maker's user-data-collection library (not available): asks for and
 * remembers the user's agreement to data collection.
 */
package com.lordavia.userdatacollection.core;

import android.app.Activity;

import io.reactivex.Observable;

public interface UserDataCollector {
    /**
     * Emits true once the user has agreed (at once when an earlier agreement is remembered), false
     * when the user declines.
     */
    Observable<Boolean> checkAgreement(Activity activity, boolean showDialog);
}
