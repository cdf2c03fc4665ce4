/*
 * Tests GeoCodeServiceImpl's country code against a local HTTP server standing in for the IP
 * lookup. getGeoCountryCode answers from what is saved in the default SharedPreferences, or from
 * the device locale when nothing is saved. It starts a lookup when nothing is saved or the save is
 * over 24 hours old. A good reply saves the code and the time and sends one country_code_changed
 * broadcast. Because the lookup task runs inline, its effects can be checked right after the call.
 */
package com.lordavia.calculator.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.lordavia.calculator.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GeoCodeServiceImplTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * The body the server returns. Null makes it answer 500 with an empty body, which the service
     * treats as a failed lookup.
     */
    private String answer = "{\"countryCode\":\"MO\"}";
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The lookup task runs at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = TestSupport.startProxy();
        server.createContext("/", exchange -> {
            // Records each request URI; the list is written on the server thread and read by the
            // test.
            asked.add(exchange.getRequestURI().toString());
            TestSupport.respond(exchange, answer == null ? 500 : 200, answer == null ? "" : answer);
        });
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopProxy(server);
        TestSupport.resetSingletons();
    }

    /**
     * Fails if any broadcast has another action, and returns how many broadcasts have been sent so
     * far.
     */
    private int broadcasts() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (Intent i : intents) assertEquals("com.lordavia.calculator.country_code_changed", i.getAction());
        return intents.size();
    }

    @Test
    public void answersTheLocaleThenTheIpLookupsCodeAndAsksOncePerDay() {
        GeoCodeServiceImpl service = GeoCodeServiceImpl.getInstance(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // Nothing saved yet: the device locale's country; no location fix, so the IP lookup is asked.
        assertEquals("US", service.getGeoCountryCode());
        assertEquals("[http://ip-api.com/json/?fields=countryCode]", asked.toString());
        assertEquals("MO", prefs.getString(GeoCodeServiceImpl.KEY_LAST_COUNTRY_CODE, null));
        // The saved time is the moment of the save, here within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getLong(GeoCodeServiceImpl.KEY_LAST_UPDATED_TIME, 0) < 60000);
        assertEquals(1, broadcasts());

        // Within 24 hours of the save the saved code is answered and nothing is asked.
        assertEquals("MO", service.getGeoCountryCode());
        assertEquals(1, asked.size());

        // 25 hours later it asks again.
        answer = "{\"countryCode\":\"TW\"}";
        prefs.edit().putLong(GeoCodeServiceImpl.KEY_LAST_UPDATED_TIME, System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        // A stale save is still answered while the new lookup runs, and only the next call sees
        // TW.
        assertEquals("MO", service.getGeoCountryCode());
        assertEquals(2, asked.size());
        assertEquals("TW", service.getGeoCountryCode());
        // There is one broadcast per successful save: one for MO, then one for TW.
        assertEquals(2, broadcasts());
    }

    @Test
    public void aFailedLookupSavesNothingAndNoNetworkAsksNothing() {
        GeoCodeServiceImpl service = GeoCodeServiceImpl.getInstance(app);
        answer = null;
        assertEquals("US", service.getGeoCountryCode());
        assertEquals(1, asked.size());
        // With nothing saved, getLastUpdateTime stays 0.
        assertEquals(0, service.getLastUpdateTime());
        assertEquals(0, broadcasts());

        // With no active network the lookup is not even sent, though the answer has been set back
        // to a good one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        answer = "{\"countryCode\":\"MO\"}";
        assertEquals("US", service.getGeoCountryCode());
        assertEquals(1, asked.size());
    }

    @Test
    public void theGeocodingReplysCountryComponentIsRead() {
        // The JSON keys are snake case (formatted_address, address_components, short_name,
        // long_name) and land in the matching getters.
        GeoCodeServiceImpl.GeocodeResponse reply = new Gson().fromJson("{\"status\":\"OK\",\"results\":[{"
                + "\"formatted_address\":\"Macau\",\"address_components\":[{\"long_name\":\"Macau\","
                + "\"short_name\":\"MO\",\"types\":[\"country\",\"political\"]}]}]}", GeoCodeServiceImpl.GeocodeResponse.class);
        GeoCodeServiceImpl.GeocodeResponse.AddressComponent country = reply.getResults().get(0).getAddressComponents().get(0);
        assertEquals("Macau", reply.getResults().get(0).getFormattedAddress());
        assertEquals("MO", country.getShortName());
        assertEquals("Macau", country.getLongName());
    }
}
