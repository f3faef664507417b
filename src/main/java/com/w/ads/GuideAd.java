/*
 * Wraps one guide entry chosen from a GuideBean for display and click handling. create() picks the
 * first update info whose package is not installed and returns null when none qualifies, so
 * callers must check for null. The getters expose the chosen entry's text and image URLs, and
 * bindClickListener() opens the store page for its package.
 */
package com.w.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class GuideAd {

    private GuideAdLoader.GuideAdListener listener;

    private GuideBean.GuideUpdateInfo info;

    private GuideAd(GuideBean.GuideUpdateInfo info, GuideAdLoader.GuideAdListener listener) {
        Logger.i("GuideBean guideBean:" + info);
        this.listener = listener;
        this.info = info;
    }

    /**
     * With entries for packages A (installed), B and C (neither installed), this picks B. A null
     * bean, a null list or an empty list also gives null.
     */
    public static GuideAd create(Context context, GuideBean bean, GuideAdLoader.GuideAdListener listener) {
        GuideBean.GuideUpdateInfo info = null;
        if (bean != null && bean.updateInfos != null && bean.updateInfos.size() > 0) {
            for (int i = 0, size = bean.updateInfos.size(); i < size; i ++) {
                GuideBean.GuideUpdateInfo u = bean.updateInfos.get(i);
                if (!UrlBuilder.isPackageInstalled(context, u.packageName)) {
                    info = u;
                    break;
                }
            }
        }
        if (info == null) {
            return null;
        } else {
            return new GuideAd(info, listener);
        }
    }

    public void bindClickListener(final Context context, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=" + info.packageName));
                    // The click is reported to the listener, on the main thread, only when some
                    // activity can handle the market intent; otherwise only an error is logged.
                    // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onAdClicked();
                            }
                        });
                        context.startActivity(intent);
                    } else {
                        Log.e("ERROR", "No Market");
                    }
                } catch (Exception e) {
                    Log.e("ERROR", e.getMessage());
                }
            }
        });
    }

    public String getIconUrl() {
        return info.iconUrl;
    }

    public String getCoverUrl() {
        return info.coverUrl;
    }

    public String getTitle() {
        return info.title;
    }

    public String getSubTitle() {
        return info.subTitle;
    }

    public String getConfirmText() {
        return info.confirmText;
    }

}
