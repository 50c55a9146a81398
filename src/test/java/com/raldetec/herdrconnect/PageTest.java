/*
 * Checks that starting the activity loads the packaged index.html, and that the page and the
 * bundled xterm.js asset exist with the bridge names the native side relies on.
 */
package com.raldetec.herdrconnect;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PageTest {
    @Test public void mainActivityLoadsThePackagedPageWithItsTerminal() throws Exception {
        Host host = new Host(null);
        // The first recorded event must be the page load, before any command.
        assertTrue(host.seen.get(0), host.seen.get(0).startsWith("page: file:///android_asset/index.html ("));
        String page;
        try (InputStream in = host.activity.getAssets().open("index.html")) { page = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        assertTrue(page.contains("<script src=\"lib/xterm.js\">") && page.contains("HerdrNative.postMessage")
                && page.contains("window.herdrResult") && page.contains("window.herdrEvent"));
        // The size check guards against an empty or truncated bundled library.
        try (InputStream in = host.activity.getAssets().open("lib/xterm.js")) { assertTrue(in.readAllBytes().length > 100_000); }
        host.close();
    }
}
