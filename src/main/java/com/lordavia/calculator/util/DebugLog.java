package com.lordavia.calculator.util;

/**
 * Helper class for debug log messages; the log methods write nothing.
 */
public final class DebugLog {

    public static void logCurrency(String msg) {
        logDebug("CurrencyExchange", msg);
    }

    /**
     * Both log methods are empty, so calls to them have no effect.
     */
    public static void logInfo(final String tag, final String message) {
    }

    public static void logDebug(final String tag, final String message) {
    }

}
