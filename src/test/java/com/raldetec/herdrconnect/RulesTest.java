package com.raldetec.herdrconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;

/** The rules under the jobs: bells, update manifests and downloads, paths, profiles and pastes. */
public class RulesTest {
    private static int bells(BellDetector detector, String chunk) {
        byte[] bytes = chunk.getBytes(StandardCharsets.ISO_8859_1);
        return detector.scan(bytes, bytes.length);
    }

    @Test public void bellsAreCountedButNotOscTerminators() {
        BellDetector detector = new BellDetector();
        assertEquals(2, bells(detector, "a\u0007b\u0007"));
        assertEquals(0, bells(detector, "\u001b]0;title\u0007prompt$ "));
        assertEquals(0, bells(detector, "\u001b]0;split"));
        assertEquals(1, bells(detector, " title\u0007done\u0007"));
        assertEquals(1, bells(detector, "\u001b]2;t\u001b\\\u0007"));
        assertEquals(1, bells(detector, "\u001b[31m\u0007"));
    }

    private static AppUpdater.Transport serving(String body) {
        return uri -> new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
    }

    @Test public void manifestsAndVersionsAreChecked() throws Exception {
        String sha = "ab".repeat(32);
        AppUpdater.Manifest manifest = AppUpdater.fetchManifest(serving("{\"version\":\"1.2.3\",\"url\":\"https://u.example/a.apk\",\"bytes\":5,\"sha256\":\""
                + sha.toUpperCase() + "\"}"), URI.create("https://u.example/latest.json"));
        assertEquals(sha, manifest.sha256);
        for (String bad : new String[] {"{\"version\":\"1.2\",\"url\":\"https://u/a\",\"bytes\":5,\"sha256\":\"" + sha + "\"}",
                "{\"version\":\"1.2.3\",\"url\":\"http://u/a\",\"bytes\":5,\"sha256\":\"" + sha + "\"}",
                "{\"version\":\"1.2.3\",\"url\":\"https://u/a\",\"bytes\":0,\"sha256\":\"" + sha + "\"}",
                "{\"version\":\"1.2.3\",\"url\":\"https://u/a\",\"bytes\":5,\"sha256\":\"xyz\"}"}) {
            assertEquals("업데이트 정보가 올바르지 않습니다.", assertThrows(IOException.class,
                    () -> AppUpdater.fetchManifest(serving(bad), URI.create("https://u/latest.json"))).getMessage());
        }
        assertTrue(AppUpdater.isNewer("1.0.10", "1.0.9"));
        assertTrue(AppUpdater.isNewer("2.0.0", "1.9.9"));
        assertFalse(AppUpdater.isNewer("1.0.0", "1.0.0"));
        assertFalse(AppUpdater.isNewer("1.0.9", "1.0.10"));
    }

    @Test public void shortOrLongDownloadsLeaveNoFile() throws Exception {
        File dir = Files.createTempDirectory("updates").toFile();
        AppUpdater.Manifest manifest = new AppUpdater.Manifest("1.0.1", URI.create("https://u/a.apk"), 5, "00".repeat(32));
        for (String body : new String[] {"abcd", "abcdef"}) {
            assertEquals("업데이트 파일 크기가 다릅니다.", assertThrows(IOException.class,
                    () -> AppUpdater.downloadApk(serving(body), manifest, dir, new AtomicBoolean(), (bytes, total) -> {})).getMessage());
            assertEquals(0, dir.list().length);
        }
    }

    @Test public void remotePathsResolveWithinTheirRoot() throws Exception {
        NativeFileDownload.Cwd cwd = () -> "/work/project";
        assertEquals("/etc/x", NativeFileDownload.resolve("/a/../../../etc/x", "", "posix", "/home/u", cwd).path);
        assertEquals("/home/u/a.txt", NativeFileDownload.resolve("~/a.txt", "", "posix", "/home/u", cwd).path);
        assertEquals("/work/project/src/a.txt", NativeFileDownload.resolve("'src/a.txt'", "", "posix", "/home/u", cwd).path);
        assertTrue(NativeFileDownload.resolve("a.txt", "", "posix", "/home/u", () -> "relative").needsBase);
        assertEquals("/C:/b", NativeFileDownload.resolve("C:\\a\\..\\..\\b", "", "windows", "C:/Users/u", cwd).path);
        assertEquals("Windows 경로에는 Windows 서버 환경을 선택하세요.", assertThrows(IOException.class,
                () -> NativeFileDownload.resolve("C:\\a", "", "posix", "/home/u", cwd)).getMessage());
        assertEquals("UNC 공유 경로는 지원하지 않습니다.", assertThrows(IOException.class,
                () -> NativeFileDownload.resolve("//host/share", "", "posix", "/home/u", cwd)).getMessage());
    }

    @Test public void profilesKeepOnlyWhatTheirAuthUses() throws Exception {
        String key = "0f8fad5b-d9cb-469f-a165-70867728950e";
        JSONObject password = SavedProfiles.normalize(new JSONObject().put("host", "h").put("username", "u").put("keyId", key).put("extra", 1));
        assertFalse(password.has("keyId"));
        assertFalse(password.has("extra"));
        assertEquals("h", password.getString("name"));
        assertEquals(key, SavedProfiles.normalize(new JSONObject().put("host", "h").put("username", "u").put("authMode", "key").put("keyId", key)).getString("keyId"));
        assertThrows(IllegalArgumentException.class, () -> SavedProfiles.normalize(new JSONObject().put("host", "h").put("username", "u").put("authMode", "key").put("keyId", key.toUpperCase())));
        assertThrows(IllegalArgumentException.class, () -> SavedProfiles.normalize(new JSONObject().put("host", "h\u0001x").put("username", "u")));
        assertEquals("\u001b[200~\"/a b\" \"/c\\\"d\" \u001b[201~", ShellRules.paste(List.of("/a b", "/c\"d")));
        assertEquals("'it'\\''s'", ShellRules.quote("it's"));
    }
}
