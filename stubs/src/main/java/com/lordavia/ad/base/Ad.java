/*
 * Stand-in for the app maker's ad library (not available; ads are not rebuilt): an ad.
 */
package com.lordavia.ad.base;

public interface Ad {
    boolean isShown();
}
