/*
 * Test helper that runs the local config server as a child JVM and hands tests its base URL and
 * matching params. The constructor returns only after the server's first output line, so requests
 * made right afterwards find it listening. close kills the process.
 */
package com.w.ads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts stubs/ConfigServer.java as the README does, on a free loopback port. */
class ConfigServerProcess implements AutoCloseable {

    final String base;
    private final Process process;

    ConfigServerProcess(File dataDir, String... keyAndIv) throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed before the server
        // takes that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the source file with the java launcher of the running JVM. The paths are relative,
        // so the tests must run from the project root.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/ConfigServer.java", String.valueOf(port), dataDir.getPath()));
        // An optional Base64 key and IV, passed on as the server's third and fourth arguments to
        // turn on encryption.
        command.addAll(Arrays.asList(keyAndIv));
        // stderr is merged into stdout, so a startup error also ends the readLine below instead of
        // leaving it waiting.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // its first line says that it listens
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        base = "http://127.0.0.1:" + port + "/";
    }

    AdConfigParams params() {
        AdConfigParams params = new AdConfigParams();
        params.adConfigUrl = base + "adconfig";
        params.guideConfigUrl = base + "guide";
        // encryptKey and encryptIv stay null here, which suits the plain server; the encrypted
        // test sets them itself.
        params.configKey = "test-key";
        return params;
    }

    @Override
    public void close() {
        process.destroy();
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    static void await(Callable<Boolean> condition) throws Exception {
        // 1000 tries with 20 ms sleeps gives about 20 seconds before failing. Idling first runs
        // tasks posted to the main looper, such as listener callbacks, before each check.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
