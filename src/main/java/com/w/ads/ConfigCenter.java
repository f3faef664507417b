/*
 * Process-wide registry that maps a config name to its ConfigHolder. A caller fills a
 * ConfigRequestBuilder with intervals, key, context, downloader, provider and callback, then
 * registers it under a name. The holder keeps that builder, and every later round reads it.
 * Registration and lookup are synchronized, so they may come from different threads.
 */
package com.w.ads;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ConfigCenter {

    private static final ConfigCenter INSTANCE = new ConfigCenter();

    private final Map<String, ConfigHolder> holders = new HashMap<>();

    public static ConfigCenter getInstance() {
        return INSTANCE;
    }

    /**
     * Creating the holder already starts its handler thread, but no round runs until start is
     * called on it. Registering a name again replaces the map entry, so getHolder then returns
     * only the newer holder.
     */
    public synchronized ConfigHolder register(String name, ConfigRequestBuilder builder) {
        ConfigHolder holder = new ConfigHolder(name, builder);
        holders.put(name, holder);
        return holder;
    }

    /**
     * Gives null when nothing is registered under the name.
     */
    public synchronized ConfigHolder getHolder(String name) {
        return holders.get(name);
    }

    public interface ConfigCallback {
        /**
         * ConfigHolder passes what 0 with a null arg on success, and 1 with a reason ("download
         * failed" or "parse failed") on failure.
         */
        void onResult(int what, String arg);
    }

    /**
     * Setters return the builder so calls can chain. The fields are package-private because
     * ConfigHolder reads them directly. Both intervals are milliseconds, since they go straight to
     * Handler.postDelayed.
     */
    public static class ConfigRequestBuilder {
        long refreshInterval;
        long retryInterval;
        String configKey;
        Context context;
        HttpDownloader downloader;
        ConfigProvider<?> provider;
        ConfigCallback callback;

        public ConfigRequestBuilder setRefreshInterval(long refreshInterval) {
            this.refreshInterval = refreshInterval;
            return this;
        }

        public ConfigRequestBuilder setRetryInterval(long retryInterval) {
            this.retryInterval = retryInterval;
            return this;
        }

        public ConfigRequestBuilder setConfigKey(String configKey) {
            this.configKey = configKey;
            return this;
        }

        public ConfigRequestBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public ConfigRequestBuilder setDownloader(HttpDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public ConfigRequestBuilder setProvider(ConfigProvider<?> provider) {
            this.provider = provider;
            return this;
        }

        public ConfigRequestBuilder setCallback(ConfigCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Returns refreshInterval; setRequest reschedules with it, and the tests poll it to see
         * which request a holder now has.
         */
        public long getUpdateInterval() {
            return refreshInterval;
        }
    }
}
