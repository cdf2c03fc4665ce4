package launch;

import static org.junit.Assert.assertEquals;

import com.lordavia.calculator.provider.Quote;
import com.lordavia.calculator.provider.QuoteXmlParser;
import com.lordavia.calculator.util.FormatUtils;
import com.lordavia.calculator.util.HttpHelper;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0, new File(StandInServer.DATA_DIR));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void servesTheQuoteFeedAndTheIpLookupAsAProxy() throws Exception {
        List<Quote> quotes = new QuoteXmlParser().parse(
                HttpHelper.openStream("http://finance.yahoo.com/webservice/v1/symbols/allcurrencies/quote"));
        assertEquals(14, quotes.size());
        assertEquals("USD/EUR", quotes.get(0).getName());
        assertEquals(0.9236, quotes.get(0).getPrice(), 0);
        assertEquals("USD/THB", quotes.get(13).getName());

        // The caller comes from the loopback range of ip_countries.txt.
        assertEquals("{\"countryCode\":\"HK\"}",
                FormatUtils.readStreamAsString(HttpHelper.openStream("http://ip-api.com/json/?fields=countryCode")));
    }
}
