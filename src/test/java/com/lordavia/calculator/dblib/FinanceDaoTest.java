/*
 * Checks FinanceDao round trips against the Robolectric database. The first test covers
 * calculations with their ordered currency processes, the active flag, process updates and
 * favourite currencies. The second covers per-bank rate storage and the bank's last update time.
 * Small builders make Calculations and HKD-based BankRates, and tearDown resets the singletons
 * after each test.
 */
package com.lordavia.calculator.dblib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lordavia.calculator.TestSupport;
import com.lordavia.calculator.provider.Currency;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FinanceDaoTest {

    /**
     * Obtained as each test instance is constructed, which happens after the previous test's
     * tearDown has run.
     */
    private final FinanceDao dao = FinanceDao.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * The first code doubles as the unit code; each code becomes a Process bound to the same key,
     * in order.
     */
    private static Calculation calculation(String key, String... codes) {
        Calculation calculation = new Calculation(key);
        calculation.setUnitCode(codes[0]);
        calculation.setBankName(Bank.BANK_HSBC);
        calculation.setPriceType(2);
        calculation.setRateType(1);
        List<Calculation.Process> processes = new ArrayList<>();
        for (String code : codes) processes.add(new Calculation.Process(key, code));
        calculation.setProcesses(processes);
        return calculation;
    }

    private static List<String> codes(List<Calculation.Process> processes) {
        List<String> codes = new ArrayList<>();
        for (Calculation.Process process : processes) codes.add(process.getCurrencyCode());
        return codes;
    }

    @Test
    public void keepsCalculationsWithTheirCurrenciesAndFavourites() {
        dao.saveCalculation(calculation("a", "HKD", "USD", "JPY"), true);
        dao.saveCalculation(calculation("b", "EUR"), true);
        // A fresh object with key a is passed; the stored a keeps its three currencies and becomes
        // active.
        dao.setActiveCalculation(calculation("a", "HKD"));

        Calculation a = dao.getCalculation("a");
        assertEquals(Arrays.asList("HKD", "USD", "JPY"), codes(a.getProcesses()));
        assertEquals("HKD HSBC 2 1 true", a.getUnitCode() + " " + a.getBankName() + " " + a.getPriceType() + " "
                + a.getRateType() + " " + a.isActive());
        // A calculation with fewer than two currencies reads as absent.
        assertNull(dao.getCalculation("b"));

        // With an old process given, updateProcess replaces it in place, so EUR takes USD's
        // position 1.
        dao.updateProcess(new Calculation.Process("a", "USD"), new Calculation.Process("a", "EUR"));
        // A null old process appends; the second GBP add still leaves one GBP, so a duplicate is
        // not appended.
        dao.updateProcess(null, new Calculation.Process("a", "GBP"));
        dao.updateProcess(null, new Calculation.Process("a", "GBP"));
        assertEquals(Arrays.asList("HKD", "EUR", "JPY", "GBP"), codes(dao.getCalculation("a").getProcesses()));

        dao.saveCalculation(calculation("b", "EUR", "CNY"), true);
        // Activating b clears the flag on a, leaving one active calculation.
        dao.setActiveCalculation(dao.getCalculation("b"));
        assertFalse(dao.getCalculation("a").isActive());
        assertTrue(dao.getCalculation("b").isActive());

        Currency usd = new Currency();
        usd.setCode("USD");
        Currency twd = new Currency();
        twd.setCode("TWD");
        // USD is set twice and unset once, yet it is gone, so setting it twice kept no second
        // entry; only TWD remains.
        dao.setFavoriteCurrency(usd, true);
        dao.setFavoriteCurrency(usd, true);
        dao.setFavoriteCurrency(twd, true);
        dao.setFavoriteCurrency(usd, false);
        assertEquals(Arrays.asList("TWD"), codes(dao.getFavoriteProcesses()));
    }

    private static BankRate rate(String target, double buy) {
        BankRate rate = new BankRate();
        rate.setCodeSource("HKD");
        rate.setCodeTarget(target);
        rate.setBuyRate(buy);
        // Sell is twice buy, and doubling is exact in binary floating point, so 0.09 gives exactly
        // 0.18, which the zero delta below relies on.
        rate.setSellRate(buy * 2);
        rate.setRateType(1);
        rate.setOriginalValue(100);
        rate.setComparisonBuyRate("100 " + target + " = 1 HKD");
        return rate;
    }

    @Test
    public void saveBankRatesReplacesThatBanksOldRates() {
        // A bank with no saved rates reports 0 as its last update time.
        assertEquals(0, dao.getBankLastUpdateTime(Bank.BANK_HSBC));
        dao.saveBankRates(Bank.BANK_HSBC, Arrays.asList(rate("USD", 0.1), rate("JPY", 20)));
        dao.saveBankRates(Bank.BANK_BEA, Arrays.asList(rate("EUR", 0.12)));
        // The second HSBC save replaces USD and JPY with GBP alone, while the BEA rates saved in
        // between stay.
        dao.saveBankRates(Bank.BANK_HSBC, Arrays.asList(rate("GBP", 0.09)));

        List<BankRate> rates = dao.getBankRates(Bank.BANK_HSBC);
        assertEquals(1, rates.size());
        BankRate gbp = rates.get(0);
        // The rate key joins source, target and rate type with slashes.
        assertEquals("HKD/GBP/1", gbp.getRateKey());
        assertEquals(0.09, gbp.getBuyRate(), 0);
        assertEquals(0.18, gbp.getSellRate(), 0);
        assertEquals(100, gbp.getOriginalValue(), 0);
        assertEquals("100 GBP = 1 HKD", gbp.getComparisonBuyRate());
        // No comparison sell rate was set, and it reads back as null.
        assertNull(gbp.getComparisonSellRate());
        assertEquals("HKD/EUR/1", dao.getBankRates(Bank.BANK_BEA).get(0).getRateKey());
        // Two banks now have rates: HSBC and BEA.
        assertEquals(2, dao.getBanks().size());
        assertTrue(dao.getBankLastUpdateTime(Bank.BANK_HSBC) > 0);
    }
}
