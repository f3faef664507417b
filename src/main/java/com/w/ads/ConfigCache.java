/*
 * Records, in a static field, the wall-clock time of the latest touch call.
 */
package com.w.ads;

public class ConfigCache {

    private static long lastConfirmedMillis;

    public static void touch() {
        lastConfirmedMillis = System.currentTimeMillis();
    }
}
