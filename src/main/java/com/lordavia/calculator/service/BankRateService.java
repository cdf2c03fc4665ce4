/*
 * Defines a per-bank exchange-rate source that can return stored rates, judge their age and fetch
 * fresh ones.
 */
package com.lordavia.calculator.service;

import com.lordavia.calculator.dblib.BankRate;

import java.util.List;

public interface BankRateService {
    /**
     * Receives the bank name with the list of freshly fetched rates so callers can refresh their
     * display.
     */
    interface RateListener {
        void onRatesLoaded(String bankName, List<BankRate> rates);
    }

    /**
     * 获取缓存的汇率
     */
    List<BankRate> getCachedRates();

    /**
     * 检查是否过期
     */
    boolean isStale(long lastUpdatedTime);

    /**
     * 实时去获取汇率
     */
    List<BankRate> fetchRates();

    long getLastUpdateTime();
}
