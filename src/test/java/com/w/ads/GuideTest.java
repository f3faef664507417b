/*
 * Robolectric tests of guide loading against the local config server serving the sample data. Each
 * test re-inits the SDK with fresh params and marks packages installed through the shadow
 * PackageManager. It then loads a guide for one unit id and waits until the listener records an ad
 * or an error. The tests expect the first guide whose package is absent to be chosen. They also
 * expect distinct error codes for no network, a failed download and no remaining candidate.
 */
package com.w.ads;

import static com.w.ads.ConfigServerProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    private static ConfigServerProcess server;

    private final Application app = RuntimeEnvironment.getApplication();
    private AdConfigParams params;

    /**
     * Records the outcome of one load. error is an Integer, so null means no error has arrived.
     */
    private static class Listener implements GuideAdLoader.GuideAdListener {
        GuideAd ad;
        Integer error;
        boolean clicked;

        @Override
        public void onAdLoaded(GuideAd ad) {
            this.ad = ad;
        }

        @Override
        public void onError(int errorCode) {
            error = errorCode;
        }

        @Override
        public void onAdClicked() {
            clicked = true;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ConfigServerProcess(new File("stubs/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void init() {
        // New params for each test, so the URL change in loadErrors does not carry over to other
        // tests.
        params = server.params();
        SdkConfigs.init(app, params);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Makes getPackageInfo find the package, so UrlBuilder.isPackageInstalled reports it as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Listener load() throws Exception {
        final Listener listener = new Listener();
        new GuideAdLoader(app, "guide-unit", listener).load();
        // Either callback ends the wait; a load that calls neither fails by timing out.
        await(() -> listener.ad != null || listener.error != null);
        return listener;
    }

    @Test
    public void guideConfigIsHeldWithItsUpdateInfos() throws Exception {
        // The guide manager fetches on its own after init, so the test waits until a config is
        // held.
        await(() -> GuideConfigManager.getCurrentConfig() != null);
        GuideBean bean = GuideConfigManager.getCurrentConfig();
        assertEquals("12", bean.fileVersion);
        assertEquals(2, bean.updateInfos.size());
        GuideBean.GuideUpdateInfo info = bean.updateInfos.get(1);
        assertEquals("com.example.weather", info.packageName);
        assertEquals("Weather", info.title);
        assertEquals("Rain or shine", info.subTitle);
        assertEquals("Get it", info.confirmText);
    }

    @Test
    public void loadGivesTheFirstGuideNotInstalled() throws Exception {
        // The first guide is for com.example.notes, so installing that package makes the loader
        // move on to Weather, the second guide.
        install("com.example.notes");
        GuideAd ad = load().ad;
        assertEquals("Weather", ad.getTitle());
        assertEquals("Rain or shine", ad.getSubTitle());
        assertEquals("Get it", ad.getConfirmText());
        assertEquals("http://127.0.0.1/weather-icon.png", ad.getIconUrl());
        assertEquals("http://127.0.0.1/weather-cover.png", ad.getCoverUrl());
    }

    @Test
    public void loadErrors() throws Exception {
        install("com.example.notes");
        install("com.example.weather");
        // With both guide packages installed, no candidate is left: code 3.
        assertEquals(Integer.valueOf(3), load().error);

        params.guideConfigUrl = server.base + "missing";
        // The server answers 404 for a file that does not exist, so the download fails: code 2.
        assertEquals(Integer.valueOf(2), load().error);

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, UrlBuilder.isNetworkAvailable is false: code 1. This is
        // checked while the URL still points at the missing file.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(Integer.valueOf(1), load().error);
    }

    @Test
    public void clickOpensTheMarketWhenOneResolves() throws Exception {
        Listener listener = load();
        View view = new View(app);
        listener.ad.bindClickListener(app, view);

        view.performClick();
        // Nothing resolves the market link yet, so a click starts no activity and does not fire
        // the click callback.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(listener.clicked);

        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.example.market";
        market.activityInfo.name = "MarketActivity";
        // The shadow PackageManager resolves this exact action and market link for notes, the
        // guide chosen when nothing is installed.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.notes"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, market);

        view.performClick();
        // The click callback is awaited because it may arrive through the main looper.
        await(() -> listener.clicked);
        assertEquals(intent.getData(), shadowOf(app).getNextStartedActivity().getData());
    }
}
