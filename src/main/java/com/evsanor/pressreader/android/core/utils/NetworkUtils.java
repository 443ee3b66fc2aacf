package com.evsanor.pressreader.android.core.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    /**
     * Used as both connect and read timeout, in milliseconds.
     */
    private static final int CONNECTION_TIMEOUT = 30 * 1000;

    private NetworkUtils() {
    }

    /**
     * Opens an unconnected HTTP connection for the given method. POST and PUT connections are
     * set up for a request body.
     */
    public static HttpURLConnection createConnectionInstance(String url, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        conn.setReadTimeout(CONNECTION_TIMEOUT);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestMethod(method);
        conn.setDoOutput("POST".equals(method) || "PUT".equals(method));
        return conn;
    }
}
