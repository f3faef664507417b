/*
 * Fetches a guide ad for one ad unit and delivers it to a GuideAdListener. load() checks the
 * context and network on the calling thread, then downloads, optionally decrypts and parses the
 * response on a new background thread. onAdLoaded and onError are both posted through a Handler on
 * the main looper, so they run on the main thread. The context is held weakly, so a loader does
 * not keep it alive between calls.
 */
package com.w.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mopub.common.Preconditions;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class GuideAdLoader {

    private final String adUnitId;
    private final WeakReference<Context> contextRef;

    private GuideAdListener listener;

    public GuideAdLoader(final Context context, String adUnitId, GuideAdListener listener) {
        // Each check throws if its argument is null, so a constructed loader always has a context
        // reference, an ad unit id and a listener.
        Preconditions.checkNotNull(context, "context may not be null.");
        Preconditions.checkNotNull(adUnitId, "AdUnitId may not be null.");
        Preconditions.checkNotNull(listener, "GuideAdNativeNetworkListener may not be null.");

        this.contextRef = new WeakReference<Context>(context);
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void load() {
        // error codes: 0 no context, 1 no network, 2 request failed, 3 no usable guide
        Context context = contextRef == null ? null : contextRef.get();
        if (context == null) {
            notifyError(0);
            return;
        } else if (!UrlBuilder.isNetworkAvailable(context)) {
            notifyError(1);
            return;
        }

        final String requestUrl = UrlBuilder.buildGuideUrl(contextRef.get(), SdkConfigs.getConfigParams(), this.adUnitId);
        Logger.i("GuideBean requestUrl " + requestUrl);

        // Each call starts its own thread, so calling load() twice runs two requests and can
        // notify the listener twice.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdConfigParams params = SdkConfigs.getConfigParams();

                    byte[] data = new HttpDownloader().download(requestUrl);

                    String content;
                    // Decrypts only when an encrypt key is set and the data is not plain JSON,
                    // using CryptoUtils.DEFAULT_IV when no IV is set.
                    if (!TextUtils.isEmpty(params.encryptKey)
                            && !UrlBuilder.isPlainJson(new String(data, "utf-8"))) {
                        // encrypted
                        content = new String(CryptoUtils.decrypt(data, KeyUtils.decode(
                                params.encryptKey), TextUtils.isEmpty(params.encryptIv)
                                ? CryptoUtils.DEFAULT_IV : KeyUtils.decode(params.encryptIv)),
                                "utf-8");
                        Logger.i("GuideBean parseConfig decrypt");
                    } else {
                        // plain
                        content = new String(data, "utf-8");
                    }

                    Logger.i("GuideBean parseConfig content json:" + content);
                    if (TextUtils.isEmpty(content)) {
                        notifyError(3);
                        return;
                    }

                    // Uses the context captured before the thread started. A response with no
                    // entry whose package is missing from the device ends in error 3.
                    final GuideAd ad = GuideAd.create(context, GuideBean.fromJson(new JSONObject(content)), listener);
                    if (ad == null) {
                        notifyError(3);
                        return;
                    }
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdLoaded(ad);
                        }
                    });

                } catch (Exception ex) {
                    // Any exception from the download, decryption or JSON parsing ends in error 2.
                    Logger.i("GuideBean parseConfig " + ex.getMessage());
                    notifyError(2);
                }
            }
        }).start();
    }

    private void postToMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private void notifyError(final int errorCode) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onError(errorCode);
            }
        });
    }

    public interface GuideAdListener {
        void onAdLoaded(GuideAd ad);
        void onError(int errorCode);
        void onAdClicked();
    }

}
