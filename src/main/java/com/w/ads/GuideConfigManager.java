/*
 * Registers the guide configuration with ConfigCenter under the holder key "guidemgr", following
 * the same flow as the ad config manager. init() stores the context and parameters in statics, the
 * downloader builds its own request URL, and the provider decrypts and parses the bytes into a
 * GuideBean. Here the result is not validated, the cache is not touched and this file never
 * changes the refresh interval after init(), so it stays at 5 minutes. The callback only reports
 * success or failure together with the held file version.
 */
package com.w.ads;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

public class GuideConfigManager {

    private static Context context;
    private static AdConfigParams configParams;

    private static ConfigCenter.ConfigCallback callback = new ConfigCenter.ConfigCallback() {
        @Override
        public void onResult(int what, String arg) {
            GuideBean current = GuideConfigManager.getCurrentConfig();
            String version = null;
            if (current != null) {
                version = current.fileVersion;
            }
            if (what != 0) {
                StatsReporter.reportGuideConfig("failed", String.valueOf(what), version);
                return;
            }
            StatsReporter.reportGuideConfig("success", null, version);
        }
    };

    /**
     * Both methods swallow exceptions and return null. load() reads a stored copy from
     * guideConfigUrl and returns null when no URL is configured.
     */
    private static ConfigProvider<GuideBean> provider = new ConfigProvider<GuideBean>() {
        @Override
        public ConfigBean load() {
            return loadConfig();
        }

        @Override
        public ConfigBean parse(byte[] bytes) {
            return parseConfig(bytes);
        }

        public GuideBean loadConfig() {
            if (configParams == null || configParams.guideConfigUrl == null) {
                return null;
            }
            GuideBean config = null;
            try {
                config = parseBytes(
                        UrlBuilder.readConfigBytes(context, configParams.guideConfigUrl));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return config;
        }

        public GuideBean parseConfig(byte[] bytes) {
            Logger.i("AdConfigBean parseConfigBean start");
            GuideBean config = null;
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
        builder.setRefreshInterval(5 * 60 * 1000L);
        builder.setRetryInterval(30 * 60 * 1000L);
        builder.setConfigKey(params.configKey);
        builder.setContext(ct);
        builder.setDownloader(new GuideConfigDownloader());
        builder.setProvider(provider);
        builder.setCallback(callback);

        ConfigCenter.getInstance().register("guidemgr", builder).start();

        Logger.i("ConfigManager init success");
    }

    /**
     * configParams must already be set by init(). Decryption happens only when an encrypt key is
     * set and the bytes are not plain JSON.
     */
    private static GuideBean parseBytes(byte[] data) throws Exception {
        String content;
        if (!TextUtils.isEmpty(configParams.encryptKey)
                && !UrlBuilder.isPlainJson(new String(data, "utf-8"))) {
            // encrypted
            content = new String(CryptoUtils.decrypt(data, KeyUtils.decode(
                    configParams.encryptKey), TextUtils.isEmpty(configParams.encryptIv)
                    ? CryptoUtils.DEFAULT_IV : KeyUtils.decode(configParams.encryptIv)),
                    "utf-8");
            Logger.i("GuideBean parseConfig decrypt");
        } else {
            // plain
            content = new String(data, "utf-8");
        }

        Logger.i("GuideBean parseConfig content json:" + content);
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        JSONObject json = new JSONObject(content);
        // A missing code reads as 0 and is parsed as a fresh config. Code 102 keeps the held
        // GuideBean, and any other code yields null.
        int code = json.optInt("code");
        if (code == 102) {
            // not modified
            Logger.i("GuideBean parseConfig code == 102 not changed");
            return GuideConfigManager.getCurrentConfig();
        }

        if (code != 0) {
            return null;
        }
        return GuideBean.fromJson(json);
    }

    public static GuideBean getCurrentConfig() {
        ConfigHolder h = ConfigCenter.getInstance().getHolder("guidemgr");
        if (h != null) {
            return (GuideBean) h.getConfig();
        } else {
            return null;
        }
    }

    static class GuideConfigDownloader extends HttpDownloader {
        private GuideConfigDownloader() {}

        @Override
        public byte[] download(String url) {
            // The given url is ignored, and the request is built without an ad unit id.
            String requestUrl = UrlBuilder.buildGuideUrl(context, configParams, null);
            Logger.i("HttpConfigDownload requestUrl:" + requestUrl);
            return super.download(requestUrl);
        }
    }
}
