/*
 * Reports config outcomes as info log lines. AdConfigTest counts these lines by their "stats
 * ad_config result=" prefix, so the format is relied on.
 */
package com.w.ads;

public class StatsReporter {

    public static void reportAdConfig(String result, String reason, String version) {
        Logger.i("stats ad_config result=%s reason=%s version=%s", result, reason, version);
    }

    public static void reportGuideConfig(String result, String reason, String version) {
        Logger.i("stats guide_config result=%s reason=%s version=%s", result, reason, version);
    }
}
