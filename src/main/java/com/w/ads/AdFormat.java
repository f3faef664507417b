/*
 * Ad networks whose toString gives the lowercase network name rather than the constant name, for
 * example ADMOB gives "admob".
 */
package com.w.ads;

public enum AdFormat {
    ADMOB("admob"),
    FACEBOOK("facebook"),
    MOPUB("mopub");

    private final String dspName;

    AdFormat(String dspName) {
        this.dspName = dspName;
    }

    @Override
    public String toString() {
        return dspName;
    }
}
