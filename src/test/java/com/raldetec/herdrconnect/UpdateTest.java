/*
 * Drives the app's update requests through Host against an HTTPS UpdateServer on port 443, one
 * server for each served APK. Each test gets a fresh Host, and stop closes whichever server is
 * left in the field. Requests sent without waiting for the answer let a test answer the
 * install-permission screen before it reads the result.
 */
package com.raldetec.herdrconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The update jobs against the update server stand-in, reached through the hosts file and trust store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UpdateTest {
    /**
     * Relative to the working directory; it holds the server's PKCS#12 key store and the newer
     * APK, and the tests only read from it.
     */
    private static final Path FILES = Path.of("target/update-server");
    private Host host;
    private UpdateServer server;
    private Path apk;

    @Before public void start() throws Exception { host = new Host(null); }

    @After public void stop() throws Exception {
        host.close();
        if (server != null) server.close();
    }

    /** Serves a copy of an APK under the given version's name. */
    private void serve(Path source, String version) throws Exception {
        // Serving a copy from a fresh temp folder lets a test change the served bytes without
        // touching FILES, and it puts the version into the served file's name.
        apk = Files.createTempDirectory("updates").resolve("Herdr-Connect-Android-" + version + ".apk");
        Files.copy(source, apk);
        server = new UpdateServer(apk, FILES.resolve("server.p12"), 443);
    }

    private void serveNewer() throws Exception { serve(FILES.resolve("Herdr-Connect-Android-1.0.1.apk"), "1.0.1"); }

    @Test public void stateSettingsAndCheck() throws Exception {
        JSONObject state = (JSONObject) host.call("getAppUpdateState", "{}");
        assertEquals("1.0.0", state.getString("current"));
        assertTrue(state.getBoolean("autoCheck"));
        assertFalse(state.getBoolean("canInstall"));
        assertEquals(false, host.call("setAutoUpdateCheck", "{enabled:false}"));
        host.call("dismissUpdateVersion", "{version:'1.0.1'}");
        state = (JSONObject) host.call("getAppUpdateState", "{}");
        assertFalse(state.getBoolean("autoCheck"));
        assertEquals("1.0.1", state.getString("dismissedVersion"));

        // No server is running yet, so the check fails with the connection message.
        assertTrue(host.fail("checkAppUpdate", "{}").startsWith("업데이트 서버에 연결하지 못했습니다: "));
        serveNewer();
        JSONObject check = (JSONObject) host.call("checkAppUpdate", "{}");
        assertTrue(check.getBoolean("available"));
        assertEquals(Files.size(apk), check.getLong("bytes"));
        // serve overwrites the server field, so the running server is closed here; otherwise stop
        // would never close it.
        server.close();
        // The same version as current, so no update is offered whatever the file holds.
        serve(Path.of("target/resources.ap_"), "1.0.0");
        assertFalse(((JSONObject) host.call("checkAppUpdate", "{}")).getBoolean("available"));
    }

    @Test public void downloadAsksForInstallPermissionThenStartsTheInstaller() throws Exception {
        serveNewer();
        // send returns at once, so the permission screen can be answered before value waits for
        // the result.
        String denied = host.send("downloadAndInstallUpdate", "{}");
        host.install(false);
        assertTrue(((JSONObject) host.value(denied)).getBoolean("needsPermission"));

        String granted = host.send("downloadAndInstallUpdate", "{}");
        host.install(true);
        assertEquals("1.0.1", ((JSONObject) host.value(granted)).getString("version"));
        assertTrue(host.seen.contains("installer read " + Files.size(apk) + " bytes"));
        // The event data is a JSON string inside each call's arguments, so its quotes appear
        // escaped in the list's text.
        assertTrue(host.calls("herdrEvent").toString().contains("\\\"phase\\\":\\\"verifying\\\""));
    }

    @Test public void mismatchedDownloadsCancelsAndSecondRunsAreRefused() throws Exception {
        serveNewer();
        byte[] bytes = Files.readAllBytes(apk);
        // Flipping one bit changes the file's hash but keeps its size.
        bytes[bytes.length - 1] ^= 1;
        Files.write(apk, bytes);
        assertEquals("업데이트 파일의 SHA-256이 일치하지 않습니다.", host.fail("downloadAndInstallUpdate", "{}"));
        File updates = new File(host.activity.getCacheDir(), "updates");
        // updates.list() is null when the folder is missing, so this also expects the folder to
        // exist after the failed run.
        assertEquals(0, updates.list().length);

        // Not awaited, so the next request arrives while this one is still running.
        String first = host.send("downloadAndInstallUpdate", "{}");
        assertEquals("업데이트가 이미 진행 중입니다.", host.fail("downloadAndInstallUpdate", "{}"));
        host.call("cancelAppUpdate", "{}");
        assertEquals("업데이트 다운로드를 취소했습니다.", host.error(first));
        assertEquals(0, updates.list().length);
    }
}
