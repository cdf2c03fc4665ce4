/*
 * Holds the app's settings as plain fields that Gson fills from the decrypted JSON, with a getter
 * and setter for each field. copy moves one instance's values into another in place. Some setters
 * ignore empty strings, so which fields a copy can clear depends on the field.
 */
package com.lordavia.calculator.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置项
 */
public final class Configuration {

    private String configRemoteUrl;
    private String analyticsKey;
    private boolean isShowAd = false;
    private int listNativeAdInterval = 15;
    private String adMobAppId;
    private String interstitialAdMobUnitId;
    private String bannerAdMobUnitId;
    private String nativeAdMobUnitId;
    private int showInterstitialFrequency = 7;
    private List<Object> apiKeys;
    private String appShareIconUrl;
    private boolean isShowBanner = false;
    private String googleMapApiKey;

    /**
     * True for any string other than null or the empty string, following TextUtils.isEmpty.
     */
    private boolean isValid(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Synchronized on the target object, so two copies into the same object cannot interleave
     * field by field.
     */
    protected synchronized void copy(Configuration config) {
        // configRemoteUrl, analyticsKey and the banner, interstitial and native unit ids go
        // through isValid. A null or empty value in the source leaves the current value in place.
        setConfigRemoteUrl(config.getConfigRemoteUrl());
        setAnalyticsKey(config.getAnalyticsKey());
        // Primitive fields are copied unconditionally, so the source's values always replace
        // these.
        setShowAd(config.isShowAd());
        setListNativeAdInterval(config.getListNativeAdInterval());
        // adMobAppId, appShareIconUrl and googleMapApiKey have no isValid check, so a null in the
        // source clears them here.
        setAdMobAppId(config.getAdMobAppId());
        setInterstitialAdMobUnitId(config.getInterstitialAdMobUnitId());
        setBannerAdMobUnitId(config.getBannerAdMobUnitId());
        setNativeAdMobUnitId(config.getNativeAdMobUnitId());
        setShowInterstitialFrequency(config.getShowInterstitialFrequency());
        setAppShareIconUrl(config.getAppShareIconUrl());
        setShowBanner(config.isShowBanner());
        setGoogleMapApiKey(config.getGoogleMapApiKey());
        // The existing list is cleared and refilled rather than swapped, so a reference obtained
        // earlier from getApiKeys sees the new keys. A null source list leaves an empty, non-null
        // list; if both lists are null, apiKeys ends as a new empty ArrayList.
        if (apiKeys != null) {
            apiKeys.clear();
        } else {
            apiKeys = new ArrayList<>();
        }
        if (config.getApiKeys() != null) {
            apiKeys.addAll(config.getApiKeys());
        }
    }

    public String getAdMobAppId() {
        return adMobAppId;
    }

    public String getAnalyticsKey() {
        return analyticsKey;
    }

    /**
     * Returns the internal list itself, which a later copy clears and refills.
     */
    public List<Object> getApiKeys() {
        return apiKeys;
    }

    public String getAppShareIconUrl() {
        return appShareIconUrl;
    }

    public String getBannerAdMobUnitId() {
        return bannerAdMobUnitId;
    }

    public String getConfigRemoteUrl() {
        return configRemoteUrl;
    }

    public String getGoogleMapApiKey() {
        return googleMapApiKey;
    }

    public String getInterstitialAdMobUnitId() {
        return interstitialAdMobUnitId;
    }

    public int getListNativeAdInterval() {
        return listNativeAdInterval;
    }

    public String getNativeAdMobUnitId() {
        return nativeAdMobUnitId;
    }

    public int getShowInterstitialFrequency() {
        return showInterstitialFrequency;
    }

    public boolean isShowAd() {
        return isShowAd;
    }

    public boolean isShowBanner() {
        return isShowBanner;
    }

    public void setAdMobAppId(String adMobAppId) {
        this.adMobAppId = adMobAppId;
    }

    public void setAnalyticsKey(String analyticsKey) {
        if (isValid(analyticsKey)) {
            this.analyticsKey = analyticsKey;
        }
    }

    /**
     * Stores the caller's list as is, so a later copy into this object clears and refills that
     * same list.
     */
    public void setApiKeys(List<Object> apiKeys) {
        this.apiKeys = apiKeys;
    }

    public void setAppShareIconUrl(String appShareIconUrl) {
        this.appShareIconUrl = appShareIconUrl;
    }

    public void setBannerAdMobUnitId(String bannerAdMobUnitId) {
        if (isValid(bannerAdMobUnitId)) {
            this.bannerAdMobUnitId = bannerAdMobUnitId;
        }
    }

    /**
     * Only a non-empty URL replaces the current one, so a config without a remote URL keeps the
     * previous URL.
     */
    public void setConfigRemoteUrl(String configRemoteUrl) {
        if (isValid(configRemoteUrl)) {
            this.configRemoteUrl = configRemoteUrl;
        }
    }

    public void setGoogleMapApiKey(String googleMapApiKey) {
        this.googleMapApiKey = googleMapApiKey;
    }

    public void setInterstitialAdMobUnitId(String interstitialAdMobUnitId) {
        if (isValid(interstitialAdMobUnitId)) {
            this.interstitialAdMobUnitId = interstitialAdMobUnitId;
        }
    }

    public void setListNativeAdInterval(int listNativeAdInterval) {
        this.listNativeAdInterval = listNativeAdInterval;
    }

    public void setNativeAdMobUnitId(String nativeAdMobUnitId) {
        if (isValid(nativeAdMobUnitId)) {
            this.nativeAdMobUnitId = nativeAdMobUnitId;
        }
    }

    public void setShowAd(boolean isShowAd) {
        this.isShowAd = isShowAd;
    }

    public void setShowBanner(boolean isShowBanner) {
        this.isShowBanner = isShowBanner;
    }

    public void setShowInterstitialFrequency(int showInterstitialFrequency) {
        this.showInterstitialFrequency = showInterstitialFrequency;
    }

}
