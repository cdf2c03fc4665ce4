/*
 * Stand-in for the app maker's user-data-collection library (not available): asks once, in a
 * dialog with agree and decline, and remembers an agreement in the shared preferences.
 */
package com.lordavia.userdatacollection.core.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.lordavia.userdatacollection.core.UserDataCollector;

import io.reactivex.Observable;

public class DefaultUserDataCollector implements UserDataCollector {
    private static final String PREFS_NAME = "user_data_collection";
    private static final String KEY_AGREED = "agreed";

    /**
     * The stand-in asks whenever no agreement is remembered, whatever showDialog says.
     */
    @Override
    public Observable<Boolean> checkAgreement(final Activity activity, boolean showDialog) {
        return Observable.<Boolean>create(emitter -> {
            final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs.getBoolean(KEY_AGREED, false)) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            new AlertDialog.Builder(activity)
                    .setMessage("This app collects usage data to show ads and improve the service. Do you agree?")
                    .setCancelable(false)
                    .setPositiveButton("Agree", (dialog, which) -> {
                        prefs.edit().putBoolean(KEY_AGREED, true).apply();
                        emitter.onNext(true);
                        emitter.onComplete();
                    })
                    .setNegativeButton("Decline", (dialog, which) -> {
                        emitter.onNext(false);
                        emitter.onComplete();
                    })
                    .show();
        });
    }
}
