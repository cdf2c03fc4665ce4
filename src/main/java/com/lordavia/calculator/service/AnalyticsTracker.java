/*
 * Defines the contract for recording screen views and named events.
 */
package com.lordavia.calculator.service;

public interface AnalyticsTracker {
    public void trackScreen(String screenName);

    public void trackEvent(String category, String action, String label);
}
