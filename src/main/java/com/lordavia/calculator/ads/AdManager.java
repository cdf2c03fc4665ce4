/*
 * Process-wide holder of named banner groups and of a single interstitial helper, built on first
 * use with the application context. Banner lifecycle calls are routed to a group by name, and a
 * group is created on first lookup. Interstitials are counted against the configured frequency and
 * shown when the count comes around.
 */
package com.lordavia.calculator.ads;

import android.content.Context;

import com.lordavia.calculator.config.ConfigManager;

import java.util.HashMap;

public class AdManager {

    private static AdManager instance;
    private final HashMap<String, AdGroup> adGroups = new HashMap<>();

    private InterstitialAdHelper interstitialHelper;
    private Context appContext;
    private int interstitialCount = 0;

    private AdManager(Context context) {
        appContext = context.getApplicationContext();
        interstitialHelper = new InterstitialAdHelper(appContext);
    }

    public static AdManager getInstance(Context context) {
        // The lock is taken only while no instance exists; the second check stops two threads that
        // both saw null from each creating one.
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager(context);
                }
            }
        }

        return instance;
    }

    public AdGroup getAdGroup(String name) {
        AdGroup group = adGroups.get(name);
        if (group == null) {
            group = new AdGroup(appContext);
            adGroups.put(name, group);
        }

        return group;
    }

    /**
     * 计算广告次数,必要的时候显示广告
     */
    public void countInterstitial() {
        // With frequency 3 the count goes 1, 2, 3 over the first three calls, and the fourth call
        // sees 3, resets, requests a show and counts 1, so a show comes every third call after the
        // first; 0 or less turns counting off.
        int frequency = ConfigManager.getInstance(appContext).getConfiguration().getShowInterstitialFrequency();
        if (frequency > 0) {
            if (interstitialCount != 0 && interstitialCount % frequency == 0) {
                interstitialCount = 0;
                interstitialHelper.show(true);
            }
            interstitialCount++;
        }
    }

    /**
     * An unknown name gets a new group created only to be destroyed and removed.
     */
    public void destroy(String name) {
        getAdGroup(name).destroy();
        adGroups.remove(name);
    }

    /**
     * This and pause and resume create an empty group when the name is unknown.
     */
    public void refresh(String name) {
        getAdGroup(name).refresh();
    }

    public void pause(String name) {
        getAdGroup(name).pause();
    }

    public void resume(String name) {
        getAdGroup(name).resume();
    }
}
