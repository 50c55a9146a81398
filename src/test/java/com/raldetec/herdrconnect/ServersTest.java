/*
 * Tests saved server profiles and the SSH keychain through Host commands, with no server
 * connection involved. Profiles keep remembered credentials only until host or another identity
 * field changes, and keys can be imported from pasted text, a picked file or a saved profile, as
 * well as generated, renamed, revealed and deleted. Confirmation dialogs are answered with press,
 * and file picks are staged by pickKeychainFile before importKey reads them.
 */
package com.raldetec.herdrconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
public class ServersTest {
    private Host host;

    @Before public void start() throws Exception { host = new Host(null); }

    @After public void stop() throws Exception { host.close(); }

    /**
     * Each call makes a fresh 2048-bit RSA key, so separate imports are never reported as
     * duplicates.
     */
    private static String pem() throws Exception {
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pair.writePrivateKey(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the id is missing, so a lookup that misses fails the test at the following
     * getBoolean.
     */
    private JSONObject server(JSONArray list, String id) throws Exception {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i);
        return null;
    }

    @Test public void serversKeepTheirCredentialsUntilTheirIdentityChanges() throws Exception {
        // Only the remembered save keeps credentials; b is saved without remember, so it lists
        // none.
        JSONObject a = (JSONObject) host.call("saveServer", "{profile:{name:'a',host:'a.example',username:'me'},secret:'pw',remember:true}");
        JSONObject b = (JSONObject) host.call("saveServer", "{profile:{name:'b',host:'b.example',username:'me'},secret:'pw'}");
        JSONArray list = (JSONArray) host.call("listServers", "{}");
        assertEquals(2, list.length());
        assertTrue(server(list, a.getString("id")).getBoolean("hasCredentials"));
        assertFalse(server(list, b.getString("id")).getBoolean("hasCredentials"));

        // put changes a itself, so this save carries the new name and the later one carries both
        // the new name and the new host.
        host.call("saveServer", "{profile:" + a.put("name", "renamed") + "}");
        assertTrue(server((JSONArray) host.call("listServers", "{}"), a.getString("id")).getBoolean("hasCredentials"));
        host.call("saveServer", "{profile:" + a.put("host", "c.example") + "}");
        // Changing the host drops the remembered credentials, while a rename alone kept them.
        assertFalse(server((JSONArray) host.call("listServers", "{}"), a.getString("id")).getBoolean("hasCredentials"));

        assertEquals(true, host.call("deleteServer", "{id:'" + b.getString("id") + "'}"));
        list = (JSONArray) host.call("listServers", "{}");
        assertEquals(1, list.length());
        assertEquals("c.example", list.getJSONObject(0).getString("host"));
        // A profile without host is refused with a message asking to check the host value.
        assertEquals("서버 host 값을 확인하세요.", host.fail("saveServer", "{profile:{name:'x',username:'me'}}"));
    }

    @Test public void keychainImportsGeneratesRenamesRevealsAndDeletes() throws Exception {
        String text = pem();
        JSONObject pasted = (JSONObject) host.call("importKey", "{name:'pasted',privateKeyText:" + JSONObject.quote(text) + "}");
        assertFalse(pasted.getBoolean("duplicate"));

        File file = File.createTempFile("key", ".pem");
        Files.writeString(file.toPath(), pem());
        String pick = host.send("pickKeychainFile", "{}");
        host.pick(file);
        assertEquals(true, ((JSONObject) host.value(pick)).getBoolean("selected"));
        // With no privateKeyText, importKey uses the file staged by pickKeychainFile.
        JSONObject picked = (JSONObject) host.call("importKey", "{name:'picked'}");
        assertEquals("picked", picked.getString("name"));

        JSONObject locked = (JSONObject) host.call("generateKey", "{name:'locked',passphrase:'long-passphrase'}");
        assertTrue(locked.getBoolean("encrypted"));
        JSONObject open = (JSONObject) host.call("generateKey", "{name:'open',withoutPassphrase:true}");
        assertFalse(open.getBoolean("encrypted"));
        assertEquals("renamed", ((JSONObject) host.call("renameKey", "{id:'" + open.getString("id") + "',name:'renamed'}")).getString("name"));

        host.call("saveServer", "{profile:{name:'uses',host:'a.example',username:'me',authMode:'key',keyId:'" + locked.getString("id") + "'}}");
        // A profile can still carry its own remembered private key, which importSavedKey then
        // copies into the keychain.
        JSONObject legacy = (JSONObject) host.call("saveServer", "{profile:{name:'legacy',host:'b.example',username:'me',authMode:'key'},"
                + "privateKeyText:" + JSONObject.quote(pem()) + ",remember:true}");
        JSONObject imported = (JSONObject) host.call("importSavedKey", "{profileId:'" + legacy.getString("id") + "',name:'from server'}");
        assertFalse(imported.getBoolean("duplicate"));

        JSONArray keys = (JSONArray) host.call("listKeys", "{}");
        // Five keys: pasted, picked, locked, open (now renamed) and the one imported from the
        // legacy profile.
        assertEquals(5, keys.length());
        for (int i = 0; i < keys.length(); i++) {
            JSONObject key = keys.getJSONObject(i);
            // Only locked lists a user; the legacy profile is not counted as using the key
            // imported from it.
            assertEquals(key.getString("id").equals(locked.getString("id")) ? "[\"uses\"]" : "[]", key.getJSONArray("usedBy").toString());
        }

        String reveal = host.send("revealKey", "{id:'" + pasted.getString("id") + "'}");
        // Revealing needs a confirmation; the key comes back trimmed with a single trailing
        // newline.
        host.press("yes");
        assertEquals(text.trim() + "\n", ((JSONObject) host.value(reveal)).getString("privateKey"));

        String keep = host.send("deleteKey", "{id:'" + open.getString("id") + "'}");
        // Answering no keeps the key and yields false.
        host.press("no");
        assertEquals(false, host.value(keep));
        String delete = host.send("deleteKey", "{id:'" + open.getString("id") + "'}");
        host.press("yes");
        assertEquals(true, host.value(delete));
        String used = host.send("deleteKey", "{id:'" + locked.getString("id") + "'}");
        // A key still referenced by a profile is refused even after confirming, leaving four keys.
        host.press("yes");
        assertEquals("이 키를 사용하는 서버가 있습니다. 서버 설정에서 키를 먼저 변경하세요.", host.error(used));
        assertEquals(4, ((JSONArray) host.call("listKeys", "{}")).length());
    }

    @Test public void clearedImportAndEmptyNameAreRefused() throws Exception {
        File file = File.createTempFile("key", ".pem");
        Files.writeString(file.toPath(), pem());
        String pick = host.send("pickKeychainFile", "{}");
        host.pick(file);
        // Reading the value completes the pick, so the file is staged before the imports below.
        host.value(pick);
        // A name made only of a space is refused with the 1 to 100 character rule.
        assertEquals("키 이름은 제어 문자 없이 1~100자여야 합니다.", host.fail("importKey", "{name:' '}"));
        assertEquals(true, host.call("clearKeychainImport", "{}"));
        // Once the staged file is cleared, an import with neither a file nor pasted text is
        // refused.
        assertEquals("개인 키 파일을 선택하거나 전체 키를 붙여넣으세요.", host.fail("importKey", "{name:'picked'}"));
    }
}
