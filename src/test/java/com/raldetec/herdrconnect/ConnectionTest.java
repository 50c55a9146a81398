package com.raldetec.herdrconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
public class ConnectionTest {
    private TestServer server;
    private Host host;

    @Before public void start() throws Exception {
        server = new TestServer();
        host = new Host(null);
    }

    @After public void stop() throws Exception {
        host.close();
        server.close();
    }


    private String save(String extra, String rest) throws Exception {
        return ((JSONObject) host.call("saveServer", "{profile:" + server.profile(extra) + rest + "}")).getString("id");
    }

    private String connect(String profile, String rest) throws Exception {
        return ((JSONObject) host.call("connect", "{profileId:'" + profile + "'" + rest + "}")).getString("id");
    }

    /** Waits for connected or closed and tells which came. */
    private String outcome(String id) throws Exception {
        host.waitFor("connected or closed", 60_000, () -> !host.events(id, "connected").isEmpty() || !host.events(id, "closed").isEmpty());
        return host.events(id, "connected").isEmpty() ? new JSONObject(host.events(id, "closed").get(0)).getString("code") : "connected";
    }

    /** Credentials are saved once the login succeeded, just after the connected event. */
    private void awaitSaved(String profile) throws Exception {
        host.waitFor("saved credentials", 30_000, () -> {
            JSONArray list = (JSONArray) host.call("listServers", "{}");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("id").equals(profile)) return list.getJSONObject(i).getBoolean("hasCredentials");
            }
            return false;
        });
    }

    private static String pem(KeyPair pair) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pair.writePrivateKey(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test public void passwordLoginWithFirstTrustRunsTheTerminal() throws Exception {
        String id = connect(save(",startMode:'shell'", ""), ",secret:'" + TestServer.PASSWORD + "'");
        host.press("yes");
        assertEquals("connected", outcome(id));
        assertTrue(host.seen.stream().anyMatch(line -> line.startsWith("dialog: 새 서버 키 확인") && line.contains("SHA256:")));
        host.call("write", "{id:'" + id + "',data:'echo he\"\"llo; printf \"\\\\007\"\\n'}");
        host.waitFor("output", 30_000, () -> host.output(id).contains("hello"));
        host.waitFor("bell", 30_000, () -> !host.events(id, "bell").isEmpty());
        JSONObject health = (JSONObject) host.call("health", "{id:'" + id + "'}");
        assertTrue(health.getBoolean("connected"));
        assertTrue(health.getLong("receivedBytes") > 0);
        host.call("disconnect", "{id:'" + id + "'}");
        host.waitFor("closed", 30_000, () -> !host.events(id, "closed").isEmpty());
        assertEquals("user_closed", new JSONObject(host.events(id, "closed").get(0)).getString("code"));
    }

    @Test public void keychainKeyLogsInAndTrustedHostIsNotAskedAgain() throws Exception {
        JSONObject key = (JSONObject) host.call("generateKey", "{name:'laptop',passphrase:'long-passphrase',rememberPassphrase:true}");
        server.keys.add(key.getString("publicKey"));
        String profile = save(",authMode:'key',startMode:'shell',keyId:'" + key.getString("id") + "'", "");
        String first = connect(profile, "");
        host.press("yes");
        assertEquals("connected", outcome(first));
        int dialogs = host.seen.size();
        assertEquals("connected", outcome(connect(profile, "")));
        assertTrue(host.seen.subList(dialogs, host.seen.size()).stream().noneMatch(line -> line.startsWith("dialog:")));
        // A typed passphrase overrides the saved one.
        assertEquals("key_invalid", outcome(connect(profile, ",secret:'wrong-passphrase'")));
    }

    @Test public void keychainKeyUsesThePassphraseSavedWithTheServer() throws Exception {
        JSONObject key = (JSONObject) host.call("generateKey", "{name:'phone',passphrase:'long-passphrase'}");
        server.keys.add(key.getString("publicKey"));
        String extra = ",authMode:'key',startMode:'shell',keyId:'" + key.getString("id") + "'";
        String saved = connect(save(extra, ",secret:'long-passphrase',remember:true"), "");
        host.press("yes");
        assertEquals("connected", outcome(saved));
        String typed = save(extra, "");
        assertEquals("connected", outcome(connect(typed, ",secret:'long-passphrase',remember:true")));
        awaitSaved(typed);
        assertEquals("connected", outcome(connect(typed, "")));
    }

    @Test public void shellExitIsReportedWithItsStatus() throws Exception {
        String id = server.connect(host, ",startMode:'shell'");
        host.call("write", "{id:'" + id + "',data:\"exec sh -c 'exec </dev/null >/dev/null 2>&1; sleep 1; exit 3'\\n\"}");
        host.waitFor("closed", 30_000, () -> !host.events(id, "closed").isEmpty());
        JSONObject report = new JSONObject(host.events(id, "closed").get(0));
        assertEquals("shell_exit", report.getString("code"));
        assertEquals(3, report.getInt("exitStatus"));
    }

    @Test public void changedHostKeyIsRefused() throws Exception {
        String endpoint = TrustedHosts.endpoint("127.0.0.1", server.port());
        String old = "SHA256:" + "A".repeat(43);
        new TrustedHosts(host.activity).saveIfUnchanged(endpoint, null, old);
        String id = connect(save(",startMode:'shell'", ""), ",secret:'" + TestServer.PASSWORD + "'");
        host.press("no");
        assertEquals("connect_failed", outcome(id));
        assertTrue(host.seen.stream().anyMatch(line -> line.startsWith("dialog: 서버 키가 변경되었습니다")));
        assertEquals(old, new TrustedHosts(host.activity).get(endpoint));
    }

    @Test public void rememberedPasswordAndPastedKeyAreUsedLater() throws Exception {
        String password = save(",startMode:'shell'", "");
        String id = connect(password, ",secret:'" + TestServer.PASSWORD + "',remember:true");
        host.press("yes");
        assertEquals("connected", outcome(id));
        awaitSaved(password);
        assertEquals("connected", outcome(connect(password, "")));

        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        server.keys.add("ssh-rsa " + Base64.getEncoder().encodeToString(pair.getPublicKeyBlob()));
        String keyed = save(",authMode:'key',startMode:'shell'", "");
        assertEquals("connected", outcome(connect(keyed, ",privateKeyText:" + JSONObject.quote(pem(pair)) + ",remember:true")));
        awaitSaved(keyed);
        assertEquals("connected", outcome(connect(keyed, "")));
    }

    @Test public void failuresReachThePageAsClosedReports() throws Exception {
        String profile = save(",startMode:'shell'", "");
        String wrong = connect(profile, ",secret:'wrong'");
        host.press("yes");
        assertEquals("authentication_failed", outcome(wrong));
        assertEquals("credentials_required", outcome(connect(profile, "")));
        String keyed = save(",authMode:'key'", "");
        assertEquals("key_invalid", outcome(connect(keyed, ",privateKeyText:'-----BEGIN OPENSSH PRIVATE KEY-----\\nAAAA\\n-----END OPENSSH PRIVATE KEY-----'")));
        int port = server.port();
        server.close();
        String nobody = save(",startMode:'shell'", "");
        assertEquals("connect_failed", outcome(connect(nobody, ",secret:'x'")));
    }
}
