/*
 * Drives each bank's rate service against pages held in a map and served by a local HTTP server,
 * then compares the parsed rates as text. fetch builds one Bank whose rate URLs name those paths,
 * installs it in FinanceHelper.mBanks, gets the service by bank name and checks that what
 * fetchRates returns was also stored through FinanceDao.
 */
package com.lordavia.calculator.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lordavia.calculator.TestSupport;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.FinanceDao;
import com.lordavia.calculator.service.BankServiceFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Bank pages served on 127.0.0.1; the bank records (encrypted in the app) are given to FinanceHelper. */
@RunWith(RobolectricTestRunner.class)
public class BankScrapersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Maps a path to the Cookie header it was asked with, a space and the query string; requests
     * with no cookie are not recorded.
     */
    private final Map<String, String> cookies = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startProxy();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) cookies.put(path, cookie + " " + exchange.getRequestURI().getQuery());
            if (path.equals("/mega/cookie")) {
                exchange.getResponseHeaders().add("Set-Cookie", "ASPSESSIONIDQ=abc; path=/");
            }
            String page = pages.get(path);
            // A path with no page gets status 500 and an empty body.
            TestSupport.respond(exchange, page == null ? 500 : 200, page == null ? "" : page);
        });
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopProxy(server);
        TestSupport.resetSingletons();
    }

    /**
     * Returns one line per rate, or null when fetchRates does. The handler reads only the path, so
     * the host bank.test is never looked at. A line holds source>target, rate type, buy and sell
     * to four places, and the comparison text.
     */
    private List<String> fetch(String name, String unitCode, String... paths) {
        Bank bank = new Bank();
        bank.setName(name);
        bank.setUnitCode(unitCode);
        List<String> urls = new ArrayList<>();
        for (String path : paths) urls.add("http://bank.test" + path);
        bank.setRateUrls(urls);
        FinanceHelper.mBanks = new ArrayList<>(Arrays.asList(bank));

        List<BankRate> rates = BankServiceFactory.getBankService(app, name).fetchRates();
        if (rates == null) return null;
        // Every returned rate must also be stored under the bank's name.
        assertEquals(rates.size(), FinanceDao.getInstance(app).getBankRates(name).size());
        List<String> result = new ArrayList<>();
        for (BankRate r : rates) {
            result.add(String.format(Locale.US, "%s>%s t%d %.4f/%.4f %s", r.getCodeSource(), r.getCodeTarget(),
                    r.getRateType(), r.getBuyRate(), r.getSellRate(), r.getComparisonBuyRate()));
        }
        return result;
    }

    /**
     * Commas become cell breaks, so "USD,7.80" gives <tr><td>USD</td><td>7.80</td></tr>.
     */
    private static String rows(String... rows) {
        StringBuilder sb = new StringBuilder();
        for (String row : rows) sb.append("<tr><td>").append(row.replace(",", "</td><td>")).append("</td></tr>");
        return sb.toString();
    }

    @Test
    public void bea() {
        // Column 1 is the quoted unit; the first URL gives rate type 1, the second type 2. A short
        // row and a row without a number are skipped, and the rows after them are still read.
        String page = "<div class='mainContentArea'><table>" + rows("Currency,Unit,Buy,Sell",
                "Japanese Yen (JPY),100,5.00,5.50", "Note,1", "Pound (GBP),1,n/a,9.00", "Hong Kong Dollar (HKD),1,1,1",
                "Euro (EUR),1,8.00,-")
                + "</table></div>";
        pages.put("/bea/1", page);
        pages.put("/bea/2", page);
        // JPY per 100 gives 100/5.00 = 20 and 100/5.50 = 18.1818. HKD, the bank's own unit, gives
        // nothing, and EUR's sell of - is kept as 0.0000.
        assertEquals(Arrays.asList(
                "HKD>JPY t1 20.0000/18.1818 100 JPY = 5.00 HKD",
                "HKD>EUR t1 0.1250/0.0000 1 EUR = 8.00 HKD",
                "HKD>JPY t2 20.0000/18.1818 100 JPY = 5.00 HKD",
                "HKD>EUR t2 0.1250/0.0000 1 EUR = 8.00 HKD"), fetch("BEA", "HKD", "/bea/1", "/bea/2"));
    }

    @Test
    public void bnu() {
        // Each row is quoted against HKD and MOP, for rate types 1 and 2.
        pages.put("/bnu", "<table><tr><td><p>a</p><p>b</p><p>c</p><p>d</p><table>" + rows("h", "h", "h",
                "USD,x,7.80,7.90,8.00,8.10,7.70,7.95,7.98,8.15", "short", "HKD,x,,,1.03,1.04,,,1.02,1.05")
                + "</table></td></tr></table>");
        // For USD, columns 2-3 are HKD type 1 (1/7.80 = 0.1282), 4-5 MOP type 1, 6-7 HKD type 2
        // and 8-9 MOP type 2; the HKD row's empty columns are left out.
        assertEquals(Arrays.asList(
                "HKD>USD t1 0.1282/0.1266 1 USD = 7.80 HKD",
                "MOP>USD t1 0.1250/0.1235 1 USD = 8.00 MOP",
                "HKD>USD t2 0.1299/0.1258 1 USD = 7.70 HKD",
                "MOP>USD t2 0.1253/0.1227 1 USD = 7.98 MOP",
                "MOP>HKD t1 0.9709/0.9615 1 HKD = 1.03 MOP",
                "MOP>HKD t2 0.9804/0.9524 1 HKD = 1.02 MOP"), fetch("BNU", "MOP", "/bnu"));
    }

    @Test
    public void bochk() {
        // Quotes per 100 units, per 10000 for JPY; CNY is quoted the other way round.
        pages.put("/bochk", "<form><table class='import-data'>" + rows("Currency,Buy,Sell",
                "USD,780.00,782.00", "EUR,n/a,870.00", "JPY,520.00,530.00", "CNY,108.00,109.00", "note", "HKD,100,100")
                + "</table></form>");
        // JPY gives 10000/520 = 19.2308, and CNY gives 108/100 = 1.08 with HKD as the source. EUR
        // (n/a), the note row and HKD give nothing.
        assertEquals(Arrays.asList(
                "HKD>USD t1 0.1282/0.1279 100 USD = 780.00 HKD",
                "HKD>JPY t1 19.2308/18.8679 10,000 JPY = 520.00 HKD",
                "HKD>CNY t1 1.0800/1.0900 100 HKD = 108.00 CNY"), fetch("BOCHK", "HKD", "/bochk"));
    }

    @Test
    public void bot() {
        // Columns 1-2 give rate type 2 and 3-4 type 1; a short row is skipped.
        pages.put("/bot", "<div id='slice1'><div class='entry-content'><p>x</p><table>" + rows("h", "h",
                "TO UNITED KINGDOM(GBP),40.10,40.50,40.20,40.60", "USD,30.00,-,30.10,30.20", "short",
                "JPY,0.2,0.3,0.2,0.3") + "</table></div></div>");
        // The code comes from the parentheses when there are some. USD's sell of - becomes 0.0000,
        // and the comparison keeps the page's own text, 0.2 rather than 0.20.
        assertEquals(Arrays.asList(
                "TWD>GBP t2 0.0249/0.0247 1 GBP = 40.10 TWD",
                "TWD>GBP t1 0.0249/0.0246 1 GBP = 40.20 TWD",
                "TWD>USD t2 0.0333/0.0000 1 USD = 30.00 TWD",
                "TWD>USD t1 0.0332/0.0331 1 USD = 30.10 TWD",
                "TWD>JPY t2 5.0000/3.3333 1 JPY = 0.2 TWD",
                "TWD>JPY t1 5.0000/3.3333 1 JPY = 0.2 TWD"), fetch("BOT", "TWD", "/bot"));
    }

    @Test
    public void hangSeng() {
        // The first page has the code in column 1, the second in column 0; JPY is quoted per 1000.
        pages.put("/hs/1", "<form><table class='rvp_rateTable'>" + rows("h", "h",
                "US Dollar,USD,7.80,7.85", "Pound,GBP", "Japanese Yen,JPY,52.00,53.00") + "</table></form>");
        pages.put("/hs/2", "<form><table class='rvp_rateTable'>" + rows("h", "h", "Pound (GBP),n/a,9.90", "Euro (EUR),8.50,8.60")
                + "</table></form>");
        // JPY gives 1000/52 = 19.2308. EUR gives 1/8.50 = 0.1176, as type 2 from the second URL.
        // The two-cell Pound row and the n/a Pound row are skipped.
        assertEquals(Arrays.asList(
                "HKD>USD t1 0.1282/0.1274 1 USD = 7.80 HKD",
                "HKD>JPY t1 19.2308/18.8679 1,000 JPY = 52.00 HKD",
                "HKD>EUR t2 0.1176/0.1163 1 EUR = 8.50 HKD"), fetch("HANG SENG", "HKD", "/hs/1", "/hs/2"));
    }

    @Test
    public void hsbc() {
        // Type 1: sell column 2, buy column 3; type 2: sell column 1, buy column 4.
        pages.put("/hsbc", "<form><table class='hsbcTableStyleForRates02'>" + rows("h", "h", "h", "short",
                "Pound (GBP),9.70,n/a,9.85,9.90", "US Dollar (USD),7.70,7.75,7.85,7.90") + "</table></form>");
        // Type 1 buys at 1/7.85 = 0.1274 and type 2 at 1/7.90 = 0.1266. The Pound row, with n/a in
        // column 2, gives no rate of either type.
        assertEquals(Arrays.asList(
                "HKD>USD t1 0.1274/0.1290 1 USD = 7.85 HKD",
                "HKD>USD t2 0.1266/0.1299 1 USD = 7.90 HKD"), fetch("HSBC", "HKD", "/hsbc"));
    }

    @Test
    public void megaAsksForTheRatesWithTheSessionCookie() {
        pages.put("/mega/cookie", "welcome");
        // Records are split on # and fields on ;. Type 2 uses b and f (1/31.50, 1/32.10), and type
        // 1 uses e and s. The short n=3 record and the n=4 record with b=x give nothing. JPY's
        // b=---- still gives a type 2 rate, with buy 0 and no comparison text.
        pages.put("/mega/rates", "n=1;b=31.50;s=31.80;c=Cash[USD];e=31.60;f=32.10"
                + "#n=3;b=31.00#n=4;b=x;s=1;c=Cash[EUR];e=1;f=1"
                + "#n=2;b=----;s=0.2100;c=Cash[JPY];e=0.2050;f=0.2200");
        assertEquals(Arrays.asList(
                "TWD>USD t2 0.0317/0.0312 1 USD = 31.50 TWD",
                "TWD>USD t1 0.0316/0.0314 1 USD = 31.60 TWD",
                "TWD>JPY t2 0.0000/4.5455 null",
                "TWD>JPY t1 4.8780/4.7619 1 JPY = 0.2050 TWD"),
                fetch("MEGA", "TWD", "/mega/cookie", "/mega/rates"));
        // The rates request sent back the session cookie set by the first URL, with a random
        // parameter in its query.
        assertEquals("ASPSESSIONIDQ=abc", cookies.get("/mega/rates").split(" ")[0]);
        assertTrue(cookies.get("/mega/rates").contains("random="));

        // Without the cookie page's answer nothing is asked for and null is returned.
        pages.remove("/mega/cookie");
        cookies.clear();
        assertNull(fetch("MEGA", "TWD", "/mega/cookie", "/mega/rates"));
        assertEquals(0, cookies.size());
    }
}
