/*
 * Stand-in for the app maker's ad library (not available; ads are not rebuilt): an ad
 * configuration with no placements, loaded at once.
 */
package com.lordavia.ad;

import com.lordavia.ad.strategy.AdStrategy;

public class AdConfig {
    private static final AdConfig INSTANCE = new AdConfig();

    public static AdConfig getInstance() {
        return INSTANCE;
    }

    public boolean isConfigLoaded() {
        return true;
    }

    /**
     * No placements here, so there is no strategy for any position.
     */
    public AdStrategy getStrategy(String position) {
        return null;
    }

    public boolean isPlatform(String platform) {
        return false;
    }
}
