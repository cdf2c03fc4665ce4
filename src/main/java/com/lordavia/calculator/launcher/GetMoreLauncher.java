/*
 * Lazily creates one shared instance on first call, whose only job is to start GetMoreActivity
 * from the given context.
 */
package com.lordavia.calculator.launcher;

import android.content.Context;
import android.content.Intent;

import com.lordavia.calculator.component.GetMoreActivity;

/**
 * Get more launcher
 */
public class GetMoreLauncher {
    private static GetMoreLauncher instance;

    public static final GetMoreLauncher getInstance() {
        if (instance == null) {
            instance = new GetMoreLauncher();
        }
        return instance;
    }

    public void openGetMore(Context ctx) {
        ctx.startActivity(new Intent(ctx, GetMoreActivity.class));
    }
}
