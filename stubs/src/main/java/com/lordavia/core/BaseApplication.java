/*
 * Stand-in for the app maker's core library (not available): its application class.
 */
package com.lordavia.core;

import android.app.Application;

public class BaseApplication extends Application {
    /**
     * Called by the splash screen when it starts; the stand-in has nothing to do here.
     */
    public void onSplashStart() {
    }
}
