/*
 * Callbacks the rate fragment sends to its host for bank and rate choices, saved calculations,
 * changed currencies, refreshed rates, bank info, sharing and requests for more.
 */
package com.lordavia.calculator.component.bankrate;

import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.provider.Currency;

public interface RateFragmentListener {
    void onBankSelected(Bank bank);
    void onRateSelected(Calculation calculation, String unit);
    void onCalculationSaved(String action, Calculation calculation);
    void onCurrencyChanged(String bankCode, Currency currency, BankRate rate);
    void onBankInfoRequested(String bankCode);
    void onRatesRefreshed();
    void onShareRequested();
    void onGetMoreRequested();
}
