/*
 * Clears static fields by reflection so that each test builds fresh singletons, and runs an
 * in-process HTTP server that stands in for remote hosts. Tests start the proxy in setup, register
 * their own handlers on it, answer through respond, and call stopProxy and resetSingletons in
 * teardown.
 */
package com.lordavia.calculator;

import com.lordavia.calculator.config.ConfigManager;
import com.lordavia.calculator.dblib.FinanceDao;
import com.lordavia.calculator.dblib.FinanceDbHelper;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.service.BankServiceFactory;
import com.lordavia.calculator.service.impl.GeoCodeServiceImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The app's singletons outlive a test (keeping its context and finance.db); outside hosts go to a local proxy. */
public final class TestSupport {

    public static void resetSingletons() throws Exception {
        // Only the database helper is closed; clearing its field alone would leave its connection
        // open.
        FinanceDbHelper db = (FinanceDbHelper) set(FinanceDbHelper.class, "instance");
        if (db != null) db.close();
        set(FinanceDao.class, "instance");
        set(FinanceHelper.class, "mInstance");
        set(FinanceHelper.class, "mBanks");
        set(BankServiceFactory.class, "serviceCache");
        set(GeoCodeServiceImpl.class, "_instance");
        set(ConfigManager.class, "instance");
    }

    /**
     * Returns the old value and sets the static field to null; a wrong name throws
     * NoSuchFieldException.
     */
    private static Object set(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, null);
        return old;
    }

    /** A server on 127.0.0.1 that the JVM's HTTP proxy setting points every http:// URL at. */
    public static HttpServer startProxy() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // Only the http properties are set; a test that needs https points it at this port itself.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return server;
    }

    public static void stopProxy(HttpServer server) {
        // A null server still clears the properties, so a failed setup leaves no proxy setting
        // behind.
        if (server != null) server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // HttpServer reads 0 as a chunked response and -1 as no body, so an empty body must send
        // -1.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
