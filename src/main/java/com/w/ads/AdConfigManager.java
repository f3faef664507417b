/*
 * Wires AdConfig into the shared ConfigCenter under the holder key "ndmgs", using a context and
 * parameters that init() stores in static fields. init() must run first, because the downloader,
 * the provider and parseBytes() all read those statics. The center fetches through
 * AdConfigDownloader and hands the bytes to the provider, which decrypts when needed, checks the
 * response code, and builds and validates an AdConfig. The callback then records success or
 * failure and moves the refresh interval to the config's own update_interval.
 */
package com.w.ads;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;

import org.json.JSONObject;

@ConfigName(value = "AdConfigManager")
public class AdConfigManager {

    private static Context context;
    private static AdConfigParams configParams;

    /**
     * Runs after each fetch attempt. A what of 0 means success; any other value is reported as the
     * failure reason, together with the version of the config currently held.
     */
    private static ConfigCenter.ConfigCallback callback = new ConfigCenter.ConfigCallback() {
        @Override
        public void onResult(int what, String arg) {
            // report
            AdConfig current = AdConfigManager.getCurrentConfig();
            String version = null;
            if (current != null) {
                version = current.getVersion();
            }
            if (what != 0) {
                StatsReporter.reportAdConfig("failed", String.valueOf(what), version);
                return;
            }
            ConfigCache.touch();
            StatsReporter.reportAdConfig("success", null, version);

            // update interval
            ConfigHolder h = ConfigCenter.getInstance()
                    .getHolder("ndmgs");
            if (h == null) {
                return;
            }
            AdConfig c = (AdConfig) h.getConfig();
            if (c == null) {
                return;
            }
            // Re-schedules only when the interval differs. With the default 10800 seconds, the
            // 5-minute interval from init() moves to 10,800,000 ms once, and later successes leave
            // the request alone.
            if (h.getRequest().getUpdateInterval() == c.getUpdateIntervalMillis()) {
                return;
            }

            // re-schedule
            h.setRequest(h.getRequest().setRefreshInterval(c.getUpdateIntervalMillis()));
        }
    };

    /**
     * load() reads a stored copy from adConfigUrl and parse() handles downloaded bytes. Both
     * swallow exceptions and return null instead.
     */
    private static ConfigProvider<AdConfig> provider = new ConfigProvider<AdConfig>() {
        @Override
        public ConfigBean load() {
            return loadConfig();
        }

        @Override
        public ConfigBean parse(byte[] bytes) {
            return parseConfig(bytes);
        }

        public AdConfig loadConfig() {
            if (configParams == null || configParams.adConfigUrl == null) {
                return null;
            }
            AdConfig config = null;
            try {
                config = parseBytes(
                        UrlBuilder.readConfigBytes(context, configParams.adConfigUrl));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return config;
        }

        public AdConfig parseConfig(byte[] bytes) {
            Logger.i("AdConfigBean parseConfigBean start");
            AdConfig config = null;
            try {
                config = parseBytes(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return config;
        }
    };

    public static void init(Context ct, AdConfigParams params) {
        context = ct;
        configParams = params;

        ConfigCenter.ConfigRequestBuilder builder = new ConfigCenter.ConfigRequestBuilder();
        // Starting values: refresh every 300,000 ms (5 minutes) and retry every 1,800,000 ms (30
        // minutes), until the callback applies the config's interval.
        builder.setRefreshInterval(5 * 60 * 1000L);
        builder.setRetryInterval(30 * 60 * 1000L);
        builder.setConfigKey(params.configKey);
        builder.setContext(ct);
        builder.setDownloader(new AdConfigDownloader());
        builder.setProvider(provider);
        builder.setCallback(callback);

        ConfigCenter.getInstance().register("ndmgs", builder).start();

        Logger.i("AdConfigManager init success");
    }

    /**
     * Data is decrypted only when an encrypt key is set and the bytes are not already plain JSON.
     * The IV falls back to CryptoUtils.DEFAULT_IV when none is configured.
     */
    private static AdConfig parseBytes(byte[] data) throws Exception {
        String content;
        if (!TextUtils.isEmpty(configParams.encryptKey)
                && !UrlBuilder.isPlainJson(new String(data, "utf-8"))) {
            // encrypted
            content = new String(CryptoUtils.decrypt(data, KeyUtils.decode(
                    configParams.encryptKey), TextUtils.isEmpty(configParams.encryptIv)
                    ? CryptoUtils.DEFAULT_IV : KeyUtils.decode(configParams.encryptIv)),
                    "utf-8");
            Logger.i("AdConfigBean parseConfig decrypt");
        } else {
            // plain
            content = new String(data, "utf-8");
        }

        Logger.i("AdConfigBean parseConfig content json:" + content);
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        // optInt returns 0 when "code" is missing, so a body without a code is treated as success
        // and parsed.
        int code = new JSONObject(content).optInt("code");
        if (code == 102) {
            // not modified
            ConfigCache.touch();
            Logger.i("AdConfigBean parseConfig code == 102 not changed");
            // Returns the held config, so the holder keeps it unchanged.
            return AdConfigManager.getCurrentConfig();
        }

        if (code != 0) {
            return null;
        }

        AdConfig configBean = null;
        try {
            // The creator makes Gson start from new AdConfig(), so field defaults apply to keys
            // the JSON leaves out.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(AdConfig.class, new AdConfigCreator())
                    .create();
            configBean = gson.fromJson(content, AdConfig.class);
            if (configBean == null || !configBean.validate()) {
                Logger.i("AdConfigBean parseConfig configBean is null or not valid");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.i("AdConfigBean parseConfig Gson exception");
            return null;
        }

        Logger.i("AdConfigBean parseConfig success configBean:" + configBean.toString());
        return configBean;
    }

    public static AdConfig getCurrentConfig() {
        ConfigHolder h = ConfigCenter.getInstance().getHolder("ndmgs");
        if (h != null) {
            return (AdConfig) h.getConfig();
        } else {
            return null;
        }
    }

    static class AdConfigDownloader extends HttpDownloader {
        private AdConfigDownloader() {}

        @Override
        public byte[] download(String url) {
            String requestUrl = UrlBuilder.buildAdConfigUrl(context, configParams);
            Logger.i("HttpConfigDownload requestUrl:" + requestUrl);
            return super.download(requestUrl);
        }
    }

    static class AdConfigCreator implements InstanceCreator<AdConfig> {
        private AdConfigCreator() {}

        @Override
        public AdConfig createInstance(Type type) {
            return newAdConfig(type);
        }

        public AdConfig newAdConfig(Type type) {
            return new AdConfig();
        }
    }
}
