/*
 * Marks a list entry as an ad or not, with an optional ad name.
 */
package com.lordavia.calculator.provider;

public class NativeAdItem {
    private boolean isAd;

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    private String adName;

    public boolean isAd() {
        return isAd;
    }

    public void setAd(boolean ad) {
        isAd = ad;
    }
}
