package com.raldetec.herdrconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SettingsTest {
    private static final String TRACE = "{eventType:'input',phase:'after',keyClass:'229',inputType:'insertText',terminal:'t-1',"
            + "sequence:3,elapsed:12.0,valueLength:1,dataLength:1,selectionStart:1,selectionEnd:1,hardwareBaselineLength:0,"
            + "isComposing:false,composed:true,defaultPrevented:false,adapterComposing:false,adapterEnding:false,adapterPending:false";
    private Host host;

    @Before public void start() throws Exception { host = new Host(null); }

    @After public void stop() throws Exception { host.close(); }

    @Test public void pinnedToolsAndShortcutsAreSavedAcrossRestarts() throws Exception {
        JSONObject settings = (JSONObject) host.call("terminalSettings", "{}");
        assertEquals("[\"keyboard\",\"upload\",\"paste\"]", settings.getJSONArray("pinned").toString());
        assertEquals(11, settings.getJSONArray("tools").length());
        assertEquals("\u001b[Z", settings.getJSONArray("shortcuts").getJSONObject(3).getString("encoded"));
        assertEquals("current", settings.getJSONArray("themes").getJSONObject(0).getString("id"));

        assertEquals("[\"paste\",\"upload\"]", host.call("savePinnedTools", "{tools:['paste','upload','paste']}").toString());
        JSONArray shortcuts = (JSONArray) host.call("saveShortcuts", "{shortcuts:[{label:'tmux',sequence:'Ctrl+B,c'}]}");
        assertEquals("\u0002c", shortcuts.getJSONObject(0).getString("encoded"));

        host.close();
        host = new Host(null);
        settings = (JSONObject) host.call("terminalSettings", "{}");
        assertEquals("[\"paste\",\"upload\"]", settings.getJSONArray("pinned").toString());
        assertEquals("tmux", settings.getJSONArray("shortcuts").getJSONObject(0).getString("label"));
        assertEquals("\u0002c", settings.getJSONArray("shortcuts").getJSONObject(0).getString("encoded"));
    }

    @Test public void themesHelpAndImeTrace() throws Exception {
        assertEquals("#2e3440", ((JSONObject) host.call("terminalTheme", "{id:'nord'}")).getString("background"));
        assertEquals(10, ((JSONArray) host.call("shortcutHelp", "{}")).length());
        JSONObject trace = (JSONObject) host.call("imeTrace", "{trace:" + TRACE + ",extra:'dropped'}}");
        assertEquals(12, trace.getLong("elapsed"));
        assertEquals(18, trace.length());
        assertTrue(host.seen.contains("log: IME " + trace));
    }

    @Test public void mistakesAreAnsweredWithTheirMessage() throws Exception {
        assertEquals("지원하지 않는 요청입니다: launch", host.fail("launch", "{}"));
        host.post("{broken");
        assertTrue(host.error("").length() > 0);
        assertEquals("지원하지 않는 터미널 도구입니다.", host.fail("savePinnedTools", "{tools:['upload','rocket']}"));
        assertEquals("고정 도구 개수를 확인하세요.", host.fail("savePinnedTools", "{tools:['upload','upload','upload','upload','upload','upload','upload','upload','upload','upload','upload','upload']}"));
        assertTrue(host.fail("saveShortcuts", "{shortcuts:[{label:'f1',sequence:'F1'}]}").startsWith("지원하지 않는 키: F1"));
        assertEquals("지원하지 않는 터미널 테마입니다.", host.fail("terminalTheme", "{id:'neon'}"));
        assertEquals("Invalid boolean metadata", host.fail("imeTrace", "{trace:" + TRACE.replace("composed:true", "composed:'true'") + "}}"));
        assertEquals("No value for terminal", host.fail("imeTrace", "{trace:" + TRACE.replace("terminal:'t-1',", "") + "}}"));
        assertEquals("[\"keyboard\",\"upload\",\"paste\"]", ((JSONObject) host.call("terminalSettings", "{}")).getJSONArray("pinned").toString());
    }
}
