/*
 * Stands in for two outside servers the app reaches over plain HTTP: the Yahoo quote feed
 * (finance.yahoo.com, YahooRateService) and the IP lookup (ip-api.com, GeoCodeServiceImpl).
 * It listens on 127.0.0.1 and is reached as the JVM's HTTP proxy (http.proxyHost/http.proxyPort),
 * so it serves each request by the host and path of its URL. Its answers come from the data
 * files in stubs/src/launch/data.
 */
package launch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class StandInServer {

    public static final String DATA_DIR = "stubs/src/launch/data";
    static final String QUOTE_HOST = "finance.yahoo.com";
    static final String QUOTE_PATH = "/webservice/v1/symbols/allcurrencies/quote";
    static final String IP_HOST = "ip-api.com";
    static final String IP_PATH = "/json/";

    private final HttpServer server;
    /** Lines of usd_quotes.txt: currency code and the price of one US dollar. */
    private final List<String[]> quotes;
    /** Lines of ip_countries.txt: address range and country code. */
    private final List<String[]> ranges;

    private StandInServer(int port, File dataDir) throws IOException {
        quotes = readTable(new File(dataDir, "usd_quotes.txt"));
        ranges = readTable(new File(dataDir, "ip_countries.txt"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free port) with the tables in dataDir. */
    public static StandInServer start(int port, File dataDir) throws IOException {
        StandInServer standIn = new StandInServer(port, dataDir);
        standIn.server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static List<String[]> readTable(File file) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\\s+"));
            }
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // A proxied request names its host in the URL; a direct one only in the Host header.
        String host = uri.getHost();
        if (host == null) {
            String header = exchange.getRequestHeaders().getFirst("Host");
            host = header == null ? "" : header.replaceFirst(":\\d+$", "");
        }
        String path = uri.getPath();
        if (QUOTE_HOST.equals(host) && QUOTE_PATH.equals(path)) {
            reply(exchange, 200, "text/xml; charset=utf-8", quoteXml());
        } else if (IP_HOST.equals(host) && IP_PATH.equals(path)) {
            String code = countryCode(exchange.getRemoteAddress().getAddress());
            reply(exchange, 200, "application/json; charset=utf-8", "{\"countryCode\":\"" + code + "\"}");
        } else {
            reply(exchange, 404, "text/plain; charset=utf-8", "Not served here: " + host + path + "\n");
        }
    }

    /** The feed's resource list: one Quote resource per USD quote, stamped with the time served. */
    String quoteXml() {
        long now = System.currentTimeMillis();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list version=\"1.0\">\n")
                .append("<meta>\n<type>resource-list</type>\n</meta>\n")
                .append("<resources start=\"0\" count=\"").append(quotes.size()).append("\">\n");
        for (String[] quote : quotes) {
            xml.append("<resource classname=\"Quote\">\n")
                    .append("<field name=\"name\">USD/").append(quote[0]).append("</field>\n")
                    .append("<field name=\"price\">").append(quote[1]).append("</field>\n")
                    .append("<field name=\"symbol\">").append(quote[0]).append("=X</field>\n")
                    .append("<field name=\"ts\">").append(now / 1000).append("</field>\n")
                    .append("<field name=\"type\">currency</field>\n")
                    .append("<field name=\"utctime\">").append(utc.format(new Date(now))).append("</field>\n")
                    .append("<field name=\"volume\">0</field>\n")
                    .append("</resource>\n");
        }
        return xml.append("</resources>\n</list>\n").toString();
    }

    /** The country of the first range holding the address, or "" when none does. */
    String countryCode(InetAddress address) {
        byte[] bytes = address.getAddress();
        for (String[] range : ranges) {
            String[] parts = range[0].split("/");
            byte[] base;
            try {
                base = InetAddress.getByName(parts[0]).getAddress();
            } catch (IOException e) {
                continue;
            }
            if (base.length == bytes.length && samePrefix(base, bytes, Integer.parseInt(parts[1]))) {
                return range[1];
            }
        }
        return "";
    }

    private static boolean samePrefix(byte[] a, byte[] b, int bits) {
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((a[i / 8] & mask) != (b[i / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server alone: arguments port (default 8080) and data folder (default DATA_DIR). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : DATA_DIR);
        StandInServer standIn = start(port, dataDir);
        System.out.println("Stand-in for http://" + QUOTE_HOST + QUOTE_PATH + " and http://" + IP_HOST + IP_PATH
                + " as an HTTP proxy on 127.0.0.1:" + standIn.getPort());
    }
}
