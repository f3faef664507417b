/*
 * Keeps one config current by running download-and-parse rounds on its own HandlerThread. start
 * first takes the provider's stored config, then runs a round. Each round re-posts itself after
 * the refresh interval on success or the retry interval on failure, then reports through the
 * request's callback. request and config are volatile because the handler thread writes them while
 * other threads read them; setRequest swaps the request and reschedules the next round.
 */
package com.w.ads;

import android.os.Handler;
import android.os.HandlerThread;

public class ConfigHolder {

    private final Handler handler;
    private volatile ConfigCenter.ConfigRequestBuilder request;
    private volatile ConfigBean config;

    /**
     * One shared Runnable, so that removeCallbacks in schedule can cancel the pending round; this
     * keeps at most one round queued.
     */
    private final Runnable round = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    ConfigHolder(String name, ConfigCenter.ConfigRequestBuilder request) {
        this.request = request;
        HandlerThread thread = new HandlerThread("config-" + name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public ConfigBean getConfig() {
        return config;
    }

    public ConfigCenter.ConfigRequestBuilder getRequest() {
        return request;
    }

    public void setRequest(ConfigCenter.ConfigRequestBuilder request) {
        this.request = request;
        schedule(request.getUpdateInterval());
    }

    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler thread before the first download, so getConfig offers the
                // stored config while that download is under way.
                config = request.provider.load();
                refresh();
            }
        });
    }

    private void refresh() {
        // The volatile field is read once, so a setRequest arriving mid-round cannot mix two
        // requests in one round.
        ConfigCenter.ConfigRequestBuilder r = request;
        byte[] bytes = r.downloader.download(null);
        ConfigBean bean = bytes == null ? null : r.provider.parse(bytes);
        if (bean == null) {
            // The next round is scheduled before the callback runs, so a callback that throws
            // still leaves the next round queued.
            schedule(r.retryInterval);
            r.callback.onResult(1, bytes == null ? "download failed" : "parse failed");
            return;
        }
        config = bean;
        schedule(r.refreshInterval);
        r.callback.onResult(0, null);
    }

    private void schedule(long delayMillis) {
        handler.removeCallbacks(round);
        handler.postDelayed(round, delayMillis);
    }
}
