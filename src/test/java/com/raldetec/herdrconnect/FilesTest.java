/*
 * Drives the app's file download, SFTP listing and upload, and image preview commands end to end
 * against an in-process TestServer through the Host harness. Each test starts from a connection
 * whose herdr stub state has its cwd moved from the home directory to a fresh project folder, so
 * relative paths resolve inside that folder. Transfers follow a fixed order: send starts the
 * request, save or pick answers the document picker, and only then does value or error read the
 * outcome, because the request cannot finish before a document is chosen. Progress is checked
 * through the events recorded for the connection id, and dialogs and pickers through host.seen.
 */
package com.raldetec.herdrconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Download, the SFTP browser and the image preview against the in-process server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class FilesTest {
    private TestServer server;
    private Host host;
    private String id;
    /**
     * Created under the server home in start and made the stub's cwd, so every relative path in
     * these tests lands here.
     */
    private Path project;

    @Before public void start() throws Exception {
        server = new TestServer();
        host = new Host(null);
        id = server.connect(host, "");
        project = Files.createDirectories(server.home.resolve("project"));
        Path state = server.home.resolve(".herdr-stub/state.json");
        // The stub writes state.json asynchronously after connecting, so reading it earlier would
        // fail; the wait gives it up to 30 seconds.
        host.waitFor("herdr state", 30_000, () -> Files.exists(state));
        // Replaces the exact "cwd": "<home>" text; if the stub's spacing ever differs, the replace
        // silently changes nothing and relative paths resolve against home instead.
        Files.writeString(state, Files.readString(state).replace("\"cwd\": \"" + server.home + "\"", "\"cwd\": \"" + project + "\""));
    }

    @After public void stop() throws Exception {
        host.close();
        server.close();
    }

    /**
     * Seeding with the size makes the content repeatable: the same size always yields the same
     * bytes.
     */
    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /**
     * Each call makes its own temp directory, so reusing a name such as saved.bin across loop
     * iterations never collides.
     */
    private File local(String name) throws Exception { return new File(Files.createTempDirectory("local").toFile(), name); }

    /** Downloads a path into a new local file and returns the answer. */
    private Object download(String token, String path, File target) throws Exception {
        // JSONObject.quote escapes the path so quotes or backslashes in temp paths survive inside
        // the hand-built request.
        String request = host.send("downloadFile", "{id:'" + id + "',token:'" + token + "',path:" + JSONObject.quote(path) + "}");
        host.save(target);
        return host.value(request);
    }

    @Test public void downloadsAbsoluteHomeAndRelativePaths() throws Exception {
        byte[] data = random(300_000);
        Files.write(project.resolve("data.bin"), data);
        // Covers an absolute path, a home-relative path through ~, and a bare name resolved
        // against the rewritten cwd.
        for (String path : new String[] {project + "/data.bin", "~/project/data.bin", "data.bin"}) {
            File target = local("saved.bin");
            JSONObject result = (JSONObject) download("t" + path.length(), path, target);
            assertEquals("data.bin", result.getString("name"));
            assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        }
        assertTrue(host.events(id, "downloadProgress").stream().anyMatch(event -> event.contains("\"state\":\"completed\"")));
        assertTrue(host.seen.contains("dialog: 다운로드 완료 | data.bin"));

        // Passing null to save models the user backing out of the create-document picker, which is
        // reported as cancelled rather than as an error.
        String backedOut = host.send("downloadFile", "{id:'" + id + "',token:'b1',path:'data.bin'}");
        host.save(null);
        assertEquals(true, ((JSONObject) host.value(backedOut)).getBoolean("cancelled"));
        // Recording the current size lets awaitShown wait for a CREATE_DOCUMENT picker opened
        // after this point, so cancelDownload arrives while the picker is still open.
        int shown = host.seen.size();
        String cancelled = host.send("downloadFile", "{id:'" + id + "',token:'c1',path:'data.bin'}");
        host.awaitShown(shown, "CREATE_DOCUMENT");
        host.call("cancelDownload", "{token:'c1'}");
        assertEquals(true, ((JSONObject) host.value(cancelled)).getBoolean("cancelled"));
    }

    @Test public void downloadRefusesFoldersLinksAndAsksForABase() throws Exception {
        Files.createSymbolicLink(project.resolve("link"), project);
        // A directory and a symlink get the same refusal, "only regular files that are not
        // symbolic links can be saved".
        assertEquals("심볼릭 링크가 아닌 일반 파일만 저장할 수 있습니다.", host.fail("downloadFile", "{id:'" + id + "',token:'d1',path:'" + project + "'}"));
        assertEquals("심볼릭 링크가 아닌 일반 파일만 저장할 수 있습니다.", host.fail("downloadFile", "{id:'" + id + "',token:'d2',path:'link'}"));
        Path state = server.home.resolve(".herdr-stub/state.json");
        // A non-absolute cwd leaves a bare name with nothing to resolve against, so the answer is
        // needsBase rather than a failure.
        Files.writeString(state, Files.readString(state).replace("\"cwd\": \"" + project + "\"", "\"cwd\": \"relative\""));
        JSONObject base = (JSONObject) host.call("downloadFile", "{id:'" + id + "',token:'d3',path:'data.bin'}");
        assertTrue(base.getBoolean("needsBase"));
        Files.writeString(project.resolve("data.bin"), "with base");
        // The explicit base supplies the directory the unusable cwd could not.
        String request = host.send("downloadFile", "{id:'" + id + "',token:'d4',path:'data.bin',base:'" + project + "'}");
        File target = local("b.txt");
        host.save(target);
        host.value(request);
        assertEquals("with base", Files.readString(target.toPath()));
    }

    @Test public void sftpListsAndUploadsWithoutOverwriting() throws Exception {
        Files.createDirectories(project.resolve("zeta"));
        Files.createDirectories(project.resolve("Alpha"));
        Files.writeString(project.resolve("b.txt"), "b");
        Files.writeString(project.resolve("A.txt"), "a");
        // The returned path shows that a relative sftpList path resolves against home, not against
        // the herdr cwd.
        JSONObject listing = (JSONObject) host.call("sftpList", "{id:'" + id + "',path:'project'}");
        assertEquals(project.toString(), listing.getString("path"));
        assertEquals(server.home.toString(), listing.getString("parent"));
        JSONArray entries = listing.getJSONArray("entries");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < entries.length(); i++) names.append(entries.getJSONObject(i).getString("name")).append(' ');
        // Directories come before files and each group is alphabetical; uppercase sorts before
        // lowercase in both groups here either way, so case handling is not pinned down.
        assertEquals("Alpha zeta A.txt b.txt ", names.toString());

        byte[] data = random(200_000);
        File one = local("one.bin");
        File two = local("two.txt");
        Files.write(one.toPath(), data);
        Files.writeString(two.toPath(), "two");
        String upload = host.send("sftpUpload", "{id:'" + id + "',token:'u1',path:'" + project + "'}");
        // Two files picked in one request are both uploaded, and both paths are returned.
        host.pick(one, two);
        assertEquals(2, ((JSONObject) host.value(upload)).getJSONArray("paths").length());
        assertArrayEquals(data, Files.readAllBytes(project.resolve("one.bin")));
        assertEquals("two", Files.readString(project.resolve("two.txt")));
        assertTrue(host.events(id, "sftpProgress").stream().anyMatch(event -> event.contains("\"percent\":100")));

        // b.txt already exists in project, so this upload is refused and the server copy still
        // reads "b".
        String again = host.send("sftpUpload", "{id:'" + id + "',token:'u2',path:'" + project + "'}");
        File clash = local("b.txt");
        Files.writeString(clash.toPath(), "new");
        host.pick(clash);
        assertTrue(host.error(again).startsWith("같은 이름의 파일이 이미 있어 덮어쓰지 않습니다: b.txt"));
        assertEquals("b", Files.readString(project.resolve("b.txt")));
    }

    @Test public void previewIsReadCachedSavedAndCleared() throws Exception {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Files.write(project.resolve("shot.png"), png.toByteArray());
        JSONObject preview = (JSONObject) host.call("previewImage", "{id:'" + id + "',token:'p1',path:'shot.png'}");
        assertEquals("image/png", preview.getString("mime"));
        assertEquals(3, preview.getInt("width"));
        assertTrue(preview.getString("dataUrl").startsWith("data:image/png;base64,"));

        // The save refers to the preview by its token, and the saved bytes must equal the original
        // PNG exactly.
        String save = host.send("savePreviewImage", "{id:'" + id + "',token:'s1',previewToken:'p1'}");
        File target = local("copy.png");
        host.save(target);
        assertEquals("shot.png", ((JSONObject) host.value(save)).getString("name"));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(target.toPath()));

        // After clearPreview the token p1 no longer resolves, so the same save request fails.
        host.call("clearPreview", "{token:'p1'}");
        assertEquals("현재 열린 이미지 미리보기를 다시 선택하세요.", host.fail("savePreviewImage", "{id:'" + id + "',token:'s2',previewToken:'p1'}"));
        Files.writeString(project.resolve("fake.png"), "not an image");
        // A .png name is not enough: content that does not decode as an image is refused.
        assertTrue(host.fail("previewImage", "{id:'" + id + "',token:'p2',path:'fake.png'}").startsWith("지원하는 이미지가 아니거나 파일이 손상되었습니다."));
        // notes.txt is never written in this test.
        assertTrue(host.fail("previewImage", "{id:'" + id + "',token:'p3',path:'notes.txt'}").startsWith("실제 서버 이미지 경로를 선택하세요."));
    }

    /** Waits for a transfer's progress event past its first byte. */
    private void awaitBytes(String type) throws Exception {
        // The pattern needs a bytes value starting with a nonzero digit, so the wait ends only
        // after at least one byte has moved, up to 60 seconds.
        host.waitFor(type, 60_000, () -> host.events(id, type).stream().anyMatch(event -> event.matches(".*\"bytes\":[1-9].*")));
    }

    @Test public void cancelledTransfersCleanUpAndKeepTheSession() throws Exception {
        File big = local("big.bin");
        // 64 << 20 is 64 MiB, large enough that the cancel lands before the transfer can finish.
        Files.write(big.toPath(), random(64 << 20));
        String upload = host.send("sftpUpload", "{id:'" + id + "',token:'u3',path:'" + project + "'}");
        host.pick(big);
        awaitBytes("sftpProgress");
        host.call("sftpCancel", "{token:'u3'}");
        assertEquals("업로드를 취소했습니다.", host.error(upload));
        // A cancelled upload must leave no partial file in the target folder.
        assertEquals(0, project.toFile().list().length);

        Files.copy(big.toPath(), project.resolve("big.bin"));
        String download = host.send("downloadFile", "{id:'" + id + "',token:'c2',path:'big.bin'}");
        File copy = local("big.bin");
        host.save(copy);
        awaitBytes("downloadProgress");
        host.call("cancelDownload", "{token:'c2'}");
        assertEquals(true, ((JSONObject) host.value(download)).getBoolean("cancelled"));
        // Cancelling a download must not drop the SSH session.
        assertTrue(((JSONObject) host.call("health", "{id:'" + id + "'}")).getBoolean("connected"));
        // The half-written local document is removed asynchronously, so this waits up to 10
        // seconds for it to disappear.
        host.waitFor("the unfinished document deleted", 10_000, () -> !copy.exists());
        for (File file : new File[] {big, project.resolve("big.bin").toFile()}) file.delete();
    }

    @Test public void disconnectCancelsDownloadsAndUploads() throws Exception {
        Files.writeString(project.resolve("data.bin"), "data");
        String download = host.send("downloadFile", "{id:'" + id + "',token:'x1',path:'data.bin'}");
        // Waits from index 0 for the create-document picker; the download stays pending because
        // that picker is never answered.
        host.awaitShown(0, "CREATE_DOCUMENT");
        String upload = host.send("sftpUpload", "{id:'" + id + "',token:'x2',path:'" + project + "'}");
        // One disconnect fails both pending transfers, each with its own message for saving and
        // for uploading.
        host.call("disconnect", "{id:'" + id + "'}");
        assertEquals("서버 연결이 종료되어 파일 저장을 취소했습니다.", host.error(download));
        assertEquals("서버 연결이 종료되어 업로드를 취소했습니다.", host.error(upload));
    }
}
