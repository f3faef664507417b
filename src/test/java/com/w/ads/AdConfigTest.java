/*
 * Robolectric tests that run the ad-config flow against local HTTP servers started as child
 * processes: one serves plain JSON files and one encrypts every body. startServers copies the
 * sample files and writes two version-8 variants that the SDK is expected to reject. Each test
 * inits the SDK and waits for the first successful round. It then drives later rounds by advancing
 * the Robolectric clock and counting stats log lines.
 */
package com.w.ads;

import static com.w.ads.ConfigServerProcess.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {

    /**
     * Base64 key and IV, shared by the encrypting server and the params of the encrypted test.
     */
    private static final String KEY = "MDEyMzQ1Njc4OWFiY2RlZg==";
    private static final String IV = "ZmVkY2JhOTg3NjU0MzIxMA==";

    private static ConfigServerProcess plain;
    private static ConfigServerProcess encrypted;

    @BeforeClass
    public static void startServers() throws Exception {
        // A fresh temp directory, so the written variants leave the sample data untouched.
        File data = Files.createTempDirectory("ads").toFile();
        // The variants are bumped from version 7 to 8. While the client holds 7, the server
        // therefore sends their full bodies instead of {"code":102}.
        String config = new String(Files.readAllBytes(Paths.get("stubs/data/adconfig.json")),
                StandardCharsets.UTF_8).replace("\"version\": \"7\"", "\"version\": \"8\"");
        for (String name : new String[] {"adconfig.json", "guide.json"}) {
            Files.copy(Paths.get("stubs/data", name), new File(data, name).toPath());
        }
        // Changes the 3600 value that sits just before the dsp key to 30. The test expects that
        // config to be refused.
        Files.write(new File(data, "small.json").toPath(),
                config.replace("3600,\n  \"dsp", "30,\n  \"dsp").getBytes(StandardCharsets.UTF_8));
        // Deleting this line leaves the exit_native slot without a slot_id.
        Files.write(new File(data, "noslot.json").toPath(),
                config.replace("\"slot_id\": \"exit_native\",", "").getBytes(StandardCharsets.UTF_8));
        plain = new ConfigServerProcess(data);
        // The encrypting server reads the original sample directory, so it serves the version-7
        // config.
        encrypted = new ConfigServerProcess(new File("stubs/data"), KEY, IV);
    }

    @AfterClass
    public static void stopServers() {
        plain.close();
        encrypted.close();
    }

    /**
     * Counts stats lines by prefix. For example, result "failed reason=1 version=7" matches the
     * line StatsReporter writes for result failed, reason 1 and held version 7.
     */
    private static int reports(String result) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
            if (item.msg.startsWith("stats ad_config result=" + result)) {
                n++;
            }
        }
        return n;
    }

    /** SdkConfigs.init, then the first round's re-schedule to update_interval. */
    private static AdConfig start(final AdConfigParams params) throws Exception {
        SdkConfigs.init(RuntimeEnvironment.getApplication(), params);
        // 3600_000L is the 3600-second update interval in milliseconds. Waiting for it as well as
        // a success report ensures the holder has already been given the config's interval.
        await(() -> reports("success") > 0
                && ConfigCenter.getInstance().getHolder("ndmgs").getRequest().getUpdateInterval() == 3600_000L);
        // init keeps the very object passed in; the URL-changing test relies on this.
        assertSame(params, SdkConfigs.getConfigParams());
        return AdConfigManager.getCurrentConfig();
    }

    private static void nextRound(Duration after, final String result, final int count) throws Exception {
        // idleFor advances the Robolectric clock, so the delayed next round becomes due on the
        // holder's thread.
        shadowOf(Looper.getMainLooper()).idleFor(after);
        await(() -> reports(result) >= count);
    }

    @Test
    public void startHoldsConfigAndUnchangedVersionGetsCode102() throws Exception {
        AdConfig config = start(plain.params());
        assertEquals("7", config.getVersion());
        assertEquals(2, config.getSlotList().size());
        assertEquals(2, config.getDspInfoList().size());

        // The held config and adconfig.json are both version 7, so the server answers
        // {"code":102}. The test expects that answer to be reported as success and to keep the
        // same config instance.
        nextRound(Duration.ofHours(1), "success", 2);
        assertSame(config, AdConfigManager.getCurrentConfig());
    }

    @Test
    public void rejectedConfigKeepsTheOldOneAndReportsFailure() throws Exception {
        AdConfigParams params = plain.params();
        AdConfig config = start(params);

        // Changing the field of the params the SDK holds redirects its next round.
        params.adConfigUrl = plain.base + "small";
        nextRound(Duration.ofHours(1), "failed reason=1 version=7", 1);
        assertSame(config, AdConfigManager.getCurrentConfig());

        params.adConfigUrl = plain.base + "noslot";
        // Only 30 minutes: after a failed round, the next one is expected sooner than the
        // hour-long update interval.
        nextRound(Duration.ofMinutes(30), "failed reason=1 version=7", 2);
        assertSame(config, AdConfigManager.getCurrentConfig());
    }

    @Test
    public void encryptedServerGivesTheSameConfig() throws Exception {
        AdConfigParams params = encrypted.params();
        // The same key and IV the server encrypts with, so the client can decrypt each body.
        params.encryptKey = KEY;
        params.encryptIv = IV;
        AdConfig config = start(params);
        assertEquals("7", config.getVersion());
        assertEquals("home_banner", config.getSlotList().get(0).getSlotId());
    }

    @Test
    public void lookUps() throws Exception {
        AdConfig config = start(plain.params());
        assertEquals("Home banner", config.findSlot("home_banner").getSlotName());
        assertNull(config.findSlot("none"));
        assertEquals("fb-app", config.findDspInfo("facebook").getAppId());
        assertNull(config.findDspInfo("none"));
        assertEquals(Arrays.asList("admob-banner-1", "admob-native-1"), config.getAdUnitIds(AdFormat.ADMOB));
        assertEquals("exit_native", config.findSlotIdByUnitId("admob-native-1"));
        assertNull(config.findSlotIdByUnitId("none"));

        AdConfig.SequenceFlow flow = config.findSlot("home_banner").getSequenceFlow().get(0);
        assertEquals(320, flow.getAdWidth());
        assertEquals(50, flow.getAdHeight());
        // An ad_size of only "320" is expected to give Integer.MIN_VALUE for both dimensions
        // rather than a partial width.
        AdConfig.SequenceFlow malformed = new Gson().fromJson("{\"ad_size\":\"320\"}", AdConfig.SequenceFlow.class);
        assertEquals(Integer.MIN_VALUE, malformed.getAdWidth());
        assertEquals(Integer.MIN_VALUE, malformed.getAdHeight());

        // toString is expected to be the config as JSON with the server's field names, and toBytes
        // to be exactly those characters' bytes.
        JsonObject json = new Gson().fromJson(config.toString(), JsonObject.class);
        assertEquals(3600, json.get("update_interval").getAsInt());
        assertEquals(2, json.getAsJsonArray("slot_list").size());
        assertArrayEquals(config.toString().getBytes(), config.toBytes());
    }
}
