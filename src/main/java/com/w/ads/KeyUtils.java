/*
 * Decodes standard Base64 text with Android's Base64; malformed input throws
 * IllegalArgumentException.
 */
package com.w.ads;

import android.util.Base64;

public class KeyUtils {

    public static byte[] decode(String key) {
        return Base64.decode(key, Base64.DEFAULT);
    }
}
