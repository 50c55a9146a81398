/*
 * Tests the commands that upload files to the server and paste their paths into the herdr agent
 * input: attachFiles through the document picker and pasteImage from a data URL. The herdr stub on
 * the test server writes the text it receives into input-pane-1.txt and keeps its panes in
 * state.json, so tests read and edit those files to check or change what the commands see. Each
 * test first waits until the stub's banner appears in the terminal output.
 */
package com.raldetec.herdrconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** herdr start mode, attachFiles and pasteImage against the in-process server with stubs/herdr. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class HerdrTest {
    private TestServer server;
    private Host host;
    private String id;

    @Before public void start() throws Exception {
        server = new TestServer();
        host = new Host(null);
        id = server.connect(host, "");
        // Waits up to 60 seconds, since attaching needs the stub running and its state written.
        host.waitFor("herdr started", 60_000, () -> host.output(id).contains("herdr (stand-in)"));
    }

    @After public void stop() throws Exception {
        host.close();
        server.close();
    }


    /**
     * Returns an empty string while nothing has been pasted, which lets a test assert that no
     * input arrived.
     */
    private String input() throws Exception {
        Path file = server.home.resolve(".herdr-stub/input-pane-1.txt");
        return Files.exists(file) ? Files.readString(file) : "";
    }

    private static File file(String name, String text) throws Exception {
        File file = new File(Files.createTempDirectory("pick").toFile(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test public void attachedFilesAreUploadedAndTheirPathsPasted() throws Exception {
        String attach = host.send("attachFiles", "{id:'" + id + "'}");
        // The apostrophe in it's.md checks that the pasted paths are quoted correctly.
        host.pick(file("notes.txt", "first"), file("it's.md", "second"));
        JSONObject result = (JSONObject) host.value(attach);
        assertTrue(result.getBoolean("inserted"));
        JSONArray paths = result.getJSONArray("paths");
        assertEquals("first", Files.readString(Path.of(paths.getString(0))));
        assertEquals("second", Files.readString(Path.of(paths.getString(1))));
        // Uploads go under .herdr-connect-uploads in the server home.
        assertTrue(paths.toString(), paths.getString(1).startsWith(server.home + "/.herdr-connect-uploads/"));
        // The stub must have received exactly the bracketed paste that ShellRules.paste builds
        // from both paths.
        assertEquals(ShellRules.paste(java.util.List.of(paths.getString(0), paths.getString(1))), input());
        assertTrue(host.events(id, "progress").contains("notes.txt|100"));
        host.waitFor("paste shown by herdr", 30_000, () -> host.output(id).contains(paths.getString(1)));

        String backedOut = host.send("attachFiles", "{id:'" + id + "'}");
        // Calling pick with no files models backing out of the picker, which reports cancelled.
        host.pick();
        assertEquals(true, ((JSONObject) host.value(backedOut)).getBoolean("cancelled"));
    }

    @Test public void pastedImageIsUploadedAndInserted() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        JSONObject result = (JSONObject) host.call("pasteImage", "{id:'" + id + "',dataUrl:'data:image/png;base64,"
                + Base64.getEncoder().encodeToString(png) + "'}");
        String path = result.getJSONArray("paths").getString(0);
        assertTrue(path, path.endsWith(".png"));
        assertTrue(java.util.Arrays.equals(png, Files.readAllBytes(Path.of(path))));
        assertTrue(input().contains(path));
        // A data URL that is not an image is refused with a "no image to paste" message.
        assertEquals("붙여넣을 이미지가 없습니다.", host.fail("pasteImage", "{id:'" + id + "',dataUrl:'data:text/plain;base64,AA=='}"));
    }

    @Test public void emptyFilesChangedAndMissingAgentsAreRefused() throws Exception {
        String empty = host.send("attachFiles", "{id:'" + id + "'}");
        host.pick(file("empty.txt", ""));
        // A zero-byte file is refused; the message gives the allowed range as more than 0 bytes
        // and at most 100 MiB.
        assertEquals("파일은 0바이트 초과, 100 MiB 이하여야 합니다.", host.error(empty));

        Path state = server.home.resolve(".herdr-stub/state.json");
        int shown = host.seen.size();
        String changed = host.send("attachFiles", "{id:'" + id + "'}");
        // The terminal id is changed after the picker opens but before the pick, so the pane the
        // command captured no longer matches.
        host.awaitShown(shown, "OPEN_DOCUMENT");
        Files.writeString(state, Files.readString(state).replace("term-1", "term-2"));
        host.pick(file("a.txt", "a"));
        // The upload still happens and the message reports the path where the file was kept under
        // the server home.
        assertTrue(host.error(changed).startsWith("에이전트 터미널이 변경되어 자동 첨부를 중단했습니다. 파일은 서버에 보존됩니다: " + server.home));

        JSONObject doc = new JSONObject(Files.readString(state));
        // Removing agent from the first pane leaves no agent input to target.
        doc.getJSONArray("workspaces").getJSONObject(0).getJSONArray("tabs").getJSONObject(0)
                .getJSONArray("panes").getJSONObject(0).remove("agent");
        Files.writeString(state, doc.toString());
        assertTrue(host.fail("attachFiles", "{id:'" + id + "'}").startsWith("Herdr에서 파일을 받을 에이전트 입력창을 선택하세요."));
        // None of the refused attempts may have pasted anything.
        assertEquals("", input());
    }
}
