/*
 * Stand-in for the app maker's core library (not available): the app settings, plain:
 * permission-free mode off and permission requests on.
 */
package com.lordavia.core.config;

public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public boolean isPermissionFreeMode() {
        return false;
    }

    public boolean shouldRequestPermissions() {
        return true;
    }
}
