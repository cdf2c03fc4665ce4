/*
 * Stand-in for the app maker's ad library (not available; ads are not rebuilt): how an ad
 * placement is shown.
 */
package com.lordavia.ad.strategy;

public class AdStrategy {
    private boolean show;

    public boolean isShow() {
        return show;
    }
}
