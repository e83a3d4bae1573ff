/*
 * Fetches a URL with HttpURLConnection and returns the body as a UTF-8 string, or null for any
 * non-2xx status or failure. getUA returns the system http.agent property and does not read its
 * context argument.
 */
package com.jalreza.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {

    public static String getUA(Context context) {
        return System.getProperty("http.agent");
    }

    /**
     * GET; the body when the answer is 2xx, null otherwise or on any error.
     */
    public static String getHttp(String url, int timeoutSeconds, String ua) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are given in seconds, so 10 becomes 10000 ms for both connecting and
            // reading.
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            if (ua != null) {
                connection.setRequestProperty("User-Agent", ua);
            }
            // Integer division keeps only the status class: 204 / 100 = 2 passes, while 301 / 100
            // = 3 returns null.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
