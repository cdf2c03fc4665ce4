package com.lordavia.calculator.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Helper class that provides common operations.
 */
public class HttpHelper {

    /**
     * Open a input stream of the url given
     *
     * @param url the url
     * @return the input stream
     * @throws IOException if io failed
     */
    public static InputStream openStream(final String url) throws IOException {
        // A null header map means no extra request headers.
        return openStreamWithHeaders(url, null);
    }

    /**
     * Open a input stream of the url given
     *
     * @param url     the url
     * @param headers the headers
     * @return input stream
     * @throws IOException if io failed
     */
    public static InputStream openStreamWithHeaders(final String url,
                                                    final Map<String, String> headers) throws IOException {
        final HttpURLConnection connection = openConnection(url, headers);
        // The connection is not returned, so the caller can only close the stream, not disconnect.
        return connection.getInputStream();
    }

    /**
     * Check if the network is available
     *
     * @param context the context
     * @return if yes return true otherwise false
     */
    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // Counts a connecting network as available, so a request may still fail.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Open a connection to the specified url
     *
     * @param u       the url
     * @param headers the headers
     * @return HttpURLConnection
     * @throws IOException if IO cannot open connection
     */
    public static HttpURLConnection openConnection(final String u,
                                                   final Map<String, String> headers) throws IOException {
        final URL url = new URL(u);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (headers != null) {
            for (final String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }
        // Read timeout 10 s, connect timeout 30 s.
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(30000);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        // connect() runs here, so this blocks and must not be called on the main thread.
        connection.connect();
        return connection;
    }

}
