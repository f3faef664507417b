/*
 * Mixed network and device helpers. They read a stream into bytes, build the ad-config and guide
 * URLs with URL-encoded query values, and check for JSON-object text, installed packages and an
 * active network. HttpDownloader uses readBytes for its response bodies.
 */
package com.w.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlBuilder {

    public static byte[] readConfigBytes(Context context, String url) throws IOException {
        return readBytes(new URL(url).openStream());
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. The stream is closed even when reading
     * throws, and empty input gives an empty array.
     */
    static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static String buildAdConfigUrl(Context context, AdConfigParams params) {
        AdConfig current = AdConfigManager.getCurrentConfig();
        return params.adConfigUrl + query(context, params)
                + "&version=" + encode(current == null ? "" : current.getVersion());
    }

    public static String buildGuideUrl(Context context, AdConfigParams params, String adUnitId) {
        String url = params.guideConfigUrl + query(context, params);
        // A null adUnitId leaves the ad_unit_id parameter out entirely.
        return adUnitId == null ? url : url + "&ad_unit_id=" + encode(adUnitId);
    }

    /**
     * The query begins with ?, so the base URLs are expected to carry no query of their own.
     */
    private static String query(Context context, AdConfigParams params) {
        return "?key=" + encode(params.configKey) + "&pkg=" + encode(context.getPackageName());
    }

    /**
     * A null value becomes empty, and spaces become +. The UTF-8 charset is always present, so the
     * checked exception is rethrown unchecked instead of being declared.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "utf-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns true only when the text parses as a JSON object; a JSON array or any other text
     * gives false.
     */
    public static boolean isPlainJson(String content) {
        try {
            new JSONObject(content);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Flag 0 requests no extra package details. Only NameNotFoundException counts as not
     * installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no network, and that counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
