/*
 * Tests the Yahoo rate service end to end against a local server that returns a fixed quote feed.
 * It checks the request URL, which feed entries become rates, storage through FinanceDao, the
 * rate_changed broadcast and the calculator's switch to stored prices. It then stops the server
 * and checks that a failed fetch returns an empty list and leaves the stored rates and the
 * broadcasts untouched.
 */
package com.lordavia.calculator.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lordavia.calculator.TestSupport;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.dblib.FinanceDao;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.service.BankRateService;
import com.lordavia.calculator.service.BankServiceFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class YahooRateServiceTest {

    /**
     * The feed has four resources, of which only USD/EUR and USD/JPY should become rates; only the
     * first carries ts and utctime.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><list><meta><type>resource-list</type></meta>"
            + "<resources>"
            + "<resource><field name=\"name\">USD/EUR</field><field name=\"price\">0.5</field>"
            + "<field name=\"ts\">1500000000</field><field name=\"utctime\">2017-07-14T02:40:00+0000</field></resource>"
            + "<resource><field name=\"name\">USD/USD</field><field name=\"price\">1</field></resource>"
            + "<resource><field name=\"name\">GOLD</field><field name=\"price\">1200</field></resource>"
            + "<resource><field name=\"name\">USD/JPY</field><field name=\"price\">100</field></resource>"
            + "</resources></list>";

    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        TestSupport.stopProxy(server);
        TestSupport.resetSingletons();
    }

    @Test
    public void fetchesTheFeedStoresAndBroadcastsIt_andKeepsTheCacheWithNoAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set on the server's handler thread and read by the test afterwards.
        AtomicReference<URI> asked = new AtomicReference<>();
        server = TestSupport.startProxy();
        server.createContext("/", exchange -> {
            asked.set(exchange.getRequestURI());
            TestSupport.respond(exchange, 200, FEED);
        });

        BankRateService service = BankServiceFactory.getBankService(app, Bank.BANK_YAHOO);
        List<BankRate> rates = service.fetchRates();
        // The proxy sees the absolute URL, so the full Yahoo address can be compared.
        assertEquals("http://finance.yahoo.com/webservice/v1/symbols/allcurrencies/quote", asked.get().toString());
        // Same-currency pairs and names without a slash are dropped.
        assertEquals(2, rates.size());
        BankRate eur = rates.get(0);
        assertEquals("USD/EUR/3", eur.getRateKey());
        // Buy and sell both take the feed's price, and the comparison text reads 1 USD = 0.5 EUR.
        assertEquals(0.5, eur.getBuyRate(), 0);
        assertEquals(0.5, eur.getSellRate(), 0);
        assertEquals("1 USD = 0.5 EUR", eur.getComparisonBuyRate());
        assertEquals("USD/JPY/3", rates.get(1).getRateKey());

        assertEquals(2, FinanceDao.getInstance(app).getBankRates(Bank.BANK_YAHOO).size());
        assertTrue(service.getLastUpdateTime() > 0);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the one checked; it names the bank in its bank_name extra.
        Intent changed = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.lordavia.calculator.rate_changed", changed.getAction());
        assertEquals(Bank.BANK_YAHOO, changed.getStringExtra("bank_name"));
        // The calculator now prices from the stored rates instead of the bundled feed.
        assertEquals(0.5, FinanceHelper.getInstance(app)
                .getEditableCurrencies(Calculation.createDefault(2), Bank.BANK_YAHOO).get(1).getPrice(), 0);

        server.stop(0);
        server = null;
        // Counted before the failed fetch so that any new broadcast would show.
        int broadcastCount = shadowOf(app).getBroadcastIntents().size();
        assertTrue(service.fetchRates().isEmpty());
        // The two stored rates are kept after the fetch fails.
        assertEquals(2, FinanceDao.getInstance(app).getBankRates(Bank.BANK_YAHOO).size());
        assertEquals(broadcastCount, shadowOf(app).getBroadcastIntents().size());
    }
}
