/*
 * Checks FinanceHelper with an empty finance.db. The bank list holds only the Yahoo entry, and the
 * default calculation is priced from the bundled quote feed without writing any rates to the
 * database.
 */
package com.lordavia.calculator.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lordavia.calculator.R;
import com.lordavia.calculator.TestSupport;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.dblib.FinanceDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FinanceHelperTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void listsYahooAloneAndPricesTheDefaultCalculationFromTheBundledFeed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FinanceHelper helper = FinanceHelper.getInstance(app);

        // The banks asset ships empty: only the Yahoo entry is listed, titled from the strings.
        List<Bank> banks = helper.getBanks();
        assertEquals(1, banks.size());
        Bank yahoo = banks.get(0);
        assertEquals(Bank.BANK_YAHOO, yahoo.getName());
        assertEquals(app.getString(R.string.yahoo_finance), yahoo.getTitle());
        assertEquals(app.getString(R.string.yahoo_finance_quote), yahoo.getLocalDisplayTitle());
        // getBank returns the very object held in the list, and a bank that is not listed gives
        // null.
        assertSame(yahoo, helper.getBank(Bank.BANK_YAHOO));
        assertNull(helper.getBank(Bank.BANK_HSBC));

        // finance.db is empty, so the prices come from the bundled yahoo_quote feed (USD to itself is 1).
        String[] codes = {"USD", "EUR", "CNY", "JPY", "HKD", "TWD", "GBP", "KRW", "IDR"};
        // Prices per US dollar expected from the bundled feed, in the order in which
        // Calculation.createDefault(9) lists its currencies.
        double[] prices = {1, 0.92, 7.1, 150, 7.8, 32, 0.79, 1350, 15800};
        List<EditableCurrency> currencies = helper.getEditableCurrencies(Calculation.createDefault(9), Bank.BANK_YAHOO);
        assertEquals(codes.length, currencies.size());
        for (int i = 0; i < codes.length; i++) {
            Currency currency = currencies.get(i).getCurrency();
            assertEquals(codes[i], currency.getCode());
            // Each currency's code is the assertion message, so a failure names the currency.
            assertEquals(codes[i], prices[i], currencies.get(i).getPrice(), 1e-9);
            // Every currency in the default list must resolve to a flag for its country code.
            assertNotNull(codes[i], Currency.getFlag(app, currency.getCountryCode()));
        }
        // Index 3 is JPY, whose country code resolves to the name Japan.
        assertEquals("Japan", Currency.getCountryName(app, currencies.get(3).getCurrency().getCountryCode()));
        assertEquals("Euro", Currency.getCurrencyName(app, "EUR"));
        // The bundled rates are handed out but not stored.
        assertTrue(FinanceDao.getInstance(app).getBankRates(Bank.BANK_YAHOO).isEmpty());
    }
}
