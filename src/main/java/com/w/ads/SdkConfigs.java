/*
 * Entry point that stores the params statically, then hands the same object to the ad-config
 * manager and then the guide-config manager.
 */
package com.w.ads;

import android.content.Context;

public class SdkConfigs {

    private static AdConfigParams configParams;

    public static void init(Context context, AdConfigParams params) {
        // The params are stored first, so getConfigParams already returns them while the managers
        // initialize.
        configParams = params;
        AdConfigManager.init(context, params);
        GuideConfigManager.init(context, params);
    }

    public static AdConfigParams getConfigParams() {
        return configParams;
    }
}
