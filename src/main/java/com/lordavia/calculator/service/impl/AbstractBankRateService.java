/*
 * Holds the shared state and helpers for each bank rate service: the bank name, the Android
 * context, and a listener that stores loaded rates through FinanceHelper and then broadcasts a
 * "rate_changed" intent carrying the bank name. Subclasses set bankName in their constructor. They
 * get the bank's page URLs from getRateUrls, clean cell text with stripSeparators, and build
 * readable quotes with formatRate. A failed bank lookup gives a null bank and an empty URL list
 * rather than an exception.
 */
package com.lordavia.calculator.service.impl;

import android.content.Context;
import android.content.Intent;

import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.FinanceDao;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.service.BankRateService;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBankRateService implements BankRateService {

    protected String bankName;
    protected Context context;
    protected RateListener rateListener = null;

    public AbstractBankRateService(Context context) {
        this.context = context;
        // Subclasses call this after saving a non-empty rate list. It updates FinanceHelper first
        // and then broadcasts, so receivers of the intent can read rates that are already updated.
        this.rateListener = new RateListener() {
            @Override
            public void onRatesLoaded(String bankName, List<BankRate> rates) {
                FinanceHelper.getInstance(AbstractBankRateService.this.context).updateBankRates(bankName, rates);

                Intent newIntent = new Intent();
                newIntent.setAction("com.lordavia.calculator.rate_changed");
                newIntent.putExtra("bank_name", bankName);
                AbstractBankRateService.this.context.getApplicationContext().sendBroadcast(newIntent);
            }
        };
    }

    protected String getBankName() {
        return bankName;
    }

    protected Bank getBank(String bankName) {
        Bank bank = null;
        try {
            FinanceHelper financeHelper = FinanceHelper.getInstance(context);
            bank = financeHelper.getBank(bankName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bank;
    }

    protected String formatRate(String codeSource, String originValue, String codeTarget, String rate) {
        // Reorders its arguments: formatRate("USD", "100", "XYZ", "780.5") gives "100 USD = 780.5
        // XYZ".
        return String.format("%2$s %1$s = %4$s %3$s", codeSource, originValue, codeTarget, rate);
    }

    @Override
    public List<BankRate> getCachedRates() {
        // Returns null unless a subclass overrides it.
        return null;
    }

    @Override
    public boolean isStale(long lastUpdateTime) {
        // 15 * 60 * 1000 = 900000 ms, so rates count as stale only when more than 15 minutes have
        // passed.
        return System.currentTimeMillis() - lastUpdateTime > 15 * 60 * 1000;
    }

    protected List<String> getRateUrls(String bankName) {
        List<String> result = new ArrayList<>();
        Bank bank = getBank(bankName);
        if (bank != null) {
            List<String> rateUrls = bank.getRateUrls();
            result.addAll(rateUrls);
        }
        return result;
    }

    @Override
    public long getLastUpdateTime() {
        FinanceDao financeDao = FinanceDao.getInstance(context);
        return financeDao.getBankLastUpdateTime(getBankName());
    }

    /**
     * Removes whitespace, commas and hyphens, so "7,812.50" becomes "7812.50" and a lone "-" cell
     * becomes empty, which callers treat as no rate.
     */
    protected String stripSeparators(String value) {
        return value.replaceAll("\\s|,|-", "");
    }

}
