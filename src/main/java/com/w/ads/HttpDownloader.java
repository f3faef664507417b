/*
 * Fetches a URL's whole body over HttpURLConnection. Any non-200 answer or any exception is logged
 * and turned into null, so callers only ever see bytes or null.
 */
package com.w.ads;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {

    public byte[] download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request, so a 404 from the server returns null here
            // without reading a body.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.i("HttpDownloader %s answered %d", url, code);
                return null;
            }
            return UrlBuilder.readBytes(connection.getInputStream());
        } catch (Exception e) {
            Logger.i("HttpDownloader %s failed: %s", url, e);
            return null;
        } finally {
            // Disconnects on every path. connection is still null if building or opening the URL
            // threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
