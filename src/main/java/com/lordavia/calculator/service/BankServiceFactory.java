/*
 * Maps a bank name to the rate service that scrapes that bank's rates, building each bank-specific
 * service once and reusing it through a static map. Any name without a bank-specific service falls
 * back to a Yahoo-based service.
 */
package com.lordavia.calculator.service;

import android.content.Context;

import com.lordavia.calculator.service.impl.AbstractBankRateService;
import com.lordavia.calculator.service.impl.BeaBankService;
import com.lordavia.calculator.service.impl.BnuBankService;
import com.lordavia.calculator.service.impl.BochkRateService;
import com.lordavia.calculator.service.impl.BotRateService;
import com.lordavia.calculator.service.impl.HangSengRateService;
import com.lordavia.calculator.service.impl.HsbcRateService;
import com.lordavia.calculator.service.impl.MegaRateService;
import com.lordavia.calculator.service.impl.YahooRateService;

import java.util.HashMap;
import java.util.Map;

public class BankServiceFactory {
    /**
     * Shared by every caller and created on first use; it holds one instance per matched bank name
     * for the life of the process.
     */
    static Map<String, BankRateService> serviceCache = null;

    public static BankRateService getBankService(Context context, String bankName) {
        if (serviceCache == null) {
            serviceCache = new HashMap<>();
        }
        // Names are compared exactly and are case-sensitive, so "hsbc" or "Hang Seng" does not
        // match and falls through to the fallback.
        if (serviceCache.containsKey(bankName)) {
            return serviceCache.get(bankName);
        }
        AbstractBankRateService service = null;
        if ("BNU".equals(bankName)) {
            service = new BnuBankService(context);
        } else if ("HSBC".equals(bankName)) {
            service = new HsbcRateService(context);
        } else if ("HANG SENG".equals(bankName)) {
            service = new HangSengRateService(context);
        } else if ("BOT".equals(bankName)) {
            service = new BotRateService(context);
        } else if ("MEGA".equals(bankName)) {
            service = new MegaRateService(context);
        } else if ("BEA".equals(bankName)) {
            service = new BeaBankService(context);
        } else if ("BOCHK".equals(bankName)) {
            service = new BochkRateService(context);
        }
        if (service != null) {
            serviceCache.put(bankName, service);
        }
        // Only matched banks are cached. An unknown name such as "DBS" gets a new YahooRateService
        // on every call, and that instance is not stored.
        return serviceCache.containsKey(bankName) ? serviceCache.get(bankName) : new YahooRateService(context);
    }
}
