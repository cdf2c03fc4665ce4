package com.android.mc2;

/**
 * A deferred action, run by whoever receives it.
 */
public interface Callback {
    void call();
}
