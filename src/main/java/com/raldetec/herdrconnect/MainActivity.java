package com.raldetec.herdrconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one screen: a WebView page whose messages arrive through the HerdrNative bridge and
 * are handed to the action classes; answers and events go back through evaluateJavascript.
 */
public final class MainActivity extends Activity implements SshConnection.Listener {
    private static final int PICK_ATTACH = 101;
    private static final Pattern IMAGE = Pattern.compile("data:image/(png|jpeg|webp|gif|bmp|avif);base64,(.*)", Pattern.DOTALL);
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Object lock = new Object();
    private final Map<String, SshConnection> connections = new ConcurrentHashMap<>();
    private final Map<String, Preview> previews = new ConcurrentHashMap<>();
    /** Host-key questions still waiting for the user; onDestroy answers them with no. */
    private final Set<CompletableFuture<Boolean>> questions = ConcurrentHashMap.newKeySet();
    private volatile boolean destroyed;
    private WebView web;
    private SharedPreferences prefs;
    private CredentialStore credentials;
    private KeychainStore keychain;
    private TrustedHosts trusted;
    private KeychainActions keychainActions;
    private FileActions files;
    private SftpBrowser sftp;
    private UpdateActions updates;
    private Attach attaching;

    private record Preview(String id, NativeImagePreview.Request request) {}

    private record Attach(String request, SshConnection connection, JSONObject target) {}

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("herdr_connect", Context.MODE_PRIVATE);
        credentials = new CredentialStore(this);
        keychain = new KeychainStore(this);
        trusted = new TrustedHosts(this);
        FileActions.Connections live = new FileActions.Connections() {
            @Override public SshConnection get(String id) { return id == null ? null : connections.get(id); }
            @Override public boolean alive() { return !destroyed; }
        };
        keychainActions = new KeychainActions(this, keychain, credentials, workers, lock, new KeychainActions.Profiles() {
            @Override public JSONArray references() throws Exception { return servers(); }
            @Override public JSONObject get(String id) throws Exception { return find(servers(), id); }
        });
        files = new FileActions(this, workers, live);
        sftp = new SftpBrowser(this, workers, live);
        updates = new UpdateActions(this, workers);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface public void postMessage(String message) { dispatch(message); }
        }, "HerdrNative");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    void result(String request, Object value, String error) {
        call("herdrResult(" + JSONObject.quote(request) + "," + literal(value) + ","
                + (error == null ? "null" : JSONObject.quote(error)) + ")");
    }

    @Override public void event(String id, String type, String data) {
        call("herdrEvent(" + JSONObject.quote(id) + "," + JSONObject.quote(type) + ","
                + (data == null ? "null" : JSONObject.quote(data)) + ")");
    }

    @Override public void bell(String id) { event(id, "bell", ""); }

    private void call(String script) {
        runOnUiThread(() -> { if (!destroyed) web.evaluateJavascript(script, null); });
    }

    private static String literal(Object value) {
        if (value == null) return "null";
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    private static String message(Exception error) {
        return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
    }

    void launchDocumentPicker(Intent intent, int code) { startActivityForResult(intent, code); }

    /** Runs off the UI thread on the page's bridge thread. */
    private void dispatch(String text) {
        String request = "";
        try {
            JSONObject message = new JSONObject(text);
            request = message.optString("request");
            String type = message.getString("type");
            JSONObject data = message.optJSONObject("data");
            if (data == null) data = new JSONObject();
            if (keychainActions.handle(type, request, data) || files.handle(type, request, data)
                    || sftp.handle(type, request, data) || updates.handle(type, request, data)
                    || handle(type, request, data)) return;
            throw new IOException("지원하지 않는 요청입니다: " + type);
        } catch (Exception error) {
            result(request, null, message(error));
        }
    }

    private void run(String request, KeychainActions.Task task) {
        workers.execute(() -> {
            try {
                result(request, task.run(), null);
            } catch (Exception error) {
                result(request, null, message(error));
            }
        });
    }

    private boolean handle(String type, String request, JSONObject data) throws Exception {
        switch (type) {
        case "listServers":
            run(request, () -> {
                JSONArray list = servers();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject profile = list.getJSONObject(i);
                    profile.put("hasCredentials", credentials.has(profile));
                }
                return list;
            });
            return true;
        case "saveServer": run(request, () -> saveServer(data)); return true;
        case "deleteServer":
            run(request, () -> {
                synchronized (lock) {
                    String id = data.getString("id");
                    writeServers(SavedProfiles.remove(servers(), id));
                    credentials.remove(id);
                }
                return true;
            });
            return true;
        case "connect": connect(request, data); return true;
        case "write": live(data.getString("id")).write(data.getString("data")); break;
        case "resize": live(data.getString("id")).resize(data.getInt("cols"), data.getInt("rows")); break;
        case "disconnect": disconnect(data.getString("id")); break;
        case "health": {
            SshConnection connection = connections.get(data.optString("id"));
            result(request, connection == null ? new JSONObject().put("exists", false) : connection.health(), null);
            return true;
        }
        case "attachFiles": attach(request, live(data.getString("id"))); return true;
        case "pasteImage": {
            SshConnection connection = live(data.getString("id"));
            Matcher image = IMAGE.matcher(data.getString("dataUrl"));
            if (!image.matches()) throw new IOException("붙여넣을 이미지가 없습니다.");
            byte[] bytes = Base64.getMimeDecoder().decode(image.group(2));
            String name = "clipboard-" + System.currentTimeMillis() + "."
                    + (image.group(1).equals("jpeg") ? "jpg" : image.group(1));
            run(request, () -> insertFiles(connection, connection.target(), List.of(source(name, bytes.length,
                    () -> new ByteArrayInputStream(bytes)))));
            return true;
        }
        case "previewImage": preview(request, data); return true;
        case "cancelPreview": {
            Preview preview = previews.get(data.optString("token"));
            if (preview != null) preview.request.cancel();
            break;
        }
        case "clearPreview": files.clearPreview(data.optString("token")); break;
        case "terminalSettings":
            run(request, () -> new JSONObject().put("tools", TerminalTools.list())
                    .put("pinned", saved("pinnedTools", TerminalTools.defaults()))
                    .put("shortcuts", Shortcuts.forClient(saved("shortcuts", Shortcuts.defaults())))
                    .put("themes", TerminalThemes.list()));
            return true;
        case "savePinnedTools":
            run(request, () -> keep("pinnedTools", TerminalTools.normalize(data.getJSONArray("tools"))));
            return true;
        case "saveShortcuts":
            run(request, () -> Shortcuts.forClient(keep("shortcuts", Shortcuts.normalize(data.getJSONArray("shortcuts")))));
            return true;
        case "terminalTheme": result(request, TerminalThemes.get(data.optString("id")), null); return true;
        case "shortcutHelp": result(request, Shortcuts.help(), null); return true;
        case "imeTrace": {
            JSONObject trace = ImeTrace.normalize(data.getJSONObject("trace"));
            Log.i("HerdrConnect", "IME " + trace);
            result(request, trace, null);
            return true;
        }
        default: return false;
        }
        result(request, true, null);
        return true;
    }

    private JSONArray saved(String key, JSONArray fallback) throws Exception {
        String value = prefs.getString(key, null);
        return value == null ? fallback : new JSONArray(value);
    }

    private JSONArray keep(String key, JSONArray value) throws IOException {
        if (!prefs.edit().putString(key, value.toString()).commit()) throw new IOException("설정을 저장하지 못했습니다.");
        return value;
    }

    private JSONArray servers() throws Exception { return saved("servers", new JSONArray()); }

    private void writeServers(JSONArray list) throws IOException { keep("servers", list); }

    private static JSONObject find(JSONArray list, String id) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString("id").equals(id)) return list.getJSONObject(i);
        }
        return null;
    }

    private JSONObject saveServer(JSONObject data) throws Exception {
        JSONObject profile = SavedProfiles.normalize(data.getJSONObject("profile"));
        String secret = data.optString("secret");
        String text = data.optString("privateKeyText");
        boolean key = profile.getString("authMode").equals("key") && !profile.has("keyId");
        byte[] privateKey = key && !text.trim().isEmpty() ? KeyMaterial.fromText(text) : null;
        boolean remember = data.optBoolean("remember") && (key ? privateKey != null : !secret.isEmpty());
        synchronized (lock) {
            JSONArray list = servers();
            JSONObject old = find(list, profile.getString("id"));
            JSONArray next = SavedProfiles.put(list, profile);
            // Credentials sealed for another host, account or key never carry over.
            if (old != null && !CredentialStore.sameIdentity(old, profile)) credentials.remove(profile.getString("id"));
            writeServers(next);
            if (remember) credentials.save(profile, secret, privateKey);
        }
        return profile.put("hasCredentials", credentials.has(profile));
    }

    private SshConnection live(String id) throws IOException {
        SshConnection connection = connections.get(id);
        if (connection == null || !connection.active()) throw new IOException("SSH 연결이 끊겼습니다. 다시 연결하세요.");
        return connection;
    }

    private void connect(String request, JSONObject data) throws Exception {
        JSONObject profile = find(servers(), data.getString("profileId"));
        if (profile == null) throw new IOException("저장된 서버를 찾을 수 없습니다.");
        SshConnection connection = new SshConnection(this);
        connections.put(connection.id, connection);
        result(request, new JSONObject().put("id", connection.id), null);
        workers.execute(() -> {
            byte[] key = null;
            try {
                String secret = data.optString("secret");
                String text = data.optString("privateKeyText");
                boolean remember = false;
                boolean keychainKey = !profile.optString("keyId").isEmpty();
                if (keychainKey) {
                    // Without a typed passphrase, the one saved with this server opens the key.
                    CredentialStore.Credentials saved = secret.isEmpty() ? credentials.load(profile) : null;
                    CredentialStore.Credentials stored = keychain.load(profile.getString("keyId"), saved != null ? saved.secret : secret);
                    remember = data.optBoolean("remember") && !secret.isEmpty();
                    secret = stored.secret;
                    key = stored.privateKey;
                } else if (profile.getString("authMode").equals("key") && !text.trim().isEmpty()) {
                    key = KeyMaterial.fromText(text);
                    remember = data.optBoolean("remember");
                } else if (profile.getString("authMode").equals("password") && !secret.isEmpty()) {
                    remember = data.optBoolean("remember");
                } else {
                    CredentialStore.Credentials stored = credentials.load(profile);
                    if (stored != null) {
                        key = stored.privateKey;
                        if (secret.isEmpty()) secret = stored.secret;
                    }
                    if (key == null && profile.getString("authMode").equals("key")) {
                        throw new IOException("개인 키를 붙여넣거나 키체인에서 키를 선택하세요.");
                    }
                }
                connection.connect(profile, secret, key);
                // A keychain key stays in the keychain; only its passphrase is saved with the server.
                if (remember) credentials.save(profile, secret, keychainKey ? null : key);
            } catch (Exception error) {
                String report = connection.failureReport(error);
                connection.close();
                event(connection.id, "closed", report);
            } finally {
                if (key != null) Arrays.fill(key, (byte) 0);
            }
        });
    }

    /** Asks the user about a first or changed host key and waits for the answer. */
    @Override public boolean trust(String endpoint, String fingerprint) {
        String saved = trusted.get(endpoint);
        TrustedHosts.Decision decision = TrustedHosts.decision(saved, fingerprint);
        if (decision == TrustedHosts.Decision.TRUSTED) return true;
        boolean changed = decision == TrustedHosts.Decision.CHANGED;
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        questions.add(answer);
        runOnUiThread(() -> {
            if (destroyed || isFinishing()) { answer.complete(false); return; }
            new AlertDialog.Builder(this)
                    .setTitle(changed ? "서버 키가 변경되었습니다" : "새 서버 키 확인")
                    .setMessage(endpoint + "\n" + fingerprint + (changed
                            ? "\n\n이전에 신뢰한 키와 다릅니다. 서버 관리자에게 확인하기 전에는 연결하지 마세요."
                            : "\n\n처음 연결하는 서버입니다. 지문이 맞으면 신뢰하세요."))
                    .setPositiveButton("신뢰", (dialog, button) -> answer.complete(true))
                    .setNegativeButton("취소", (dialog, button) -> answer.complete(false))
                    .setOnCancelListener(dialog -> answer.complete(false)).show();
        });
        try {
            return answer.get(5, TimeUnit.MINUTES) && trusted.saveIfUnchanged(endpoint, saved, fingerprint);
        } catch (Exception error) {
            return false;
        } finally {
            questions.remove(answer);
        }
    }

    private void disconnect(String id) {
        files.cancelConnection(id);
        sftp.cancelConnection(id);
        for (Preview preview : previews.values()) if (preview.id.equals(id)) preview.request.cancel();
        SshConnection connection = connections.remove(id);
        if (connection != null) connection.close();
    }

    private static SftpBrowser.Source source(String name, long size, Callable<InputStream> open) {
        return new SftpBrowser.Source() {
            @Override public String name() { return name; }
            @Override public long size() { return size; }
            @Override public InputStream open() throws Exception { return open.call(); }
        };
    }

    /** Uploads each file into the agent's upload folder, then pastes their paths into its input. */
    private JSONObject insertFiles(SshConnection connection, JSONObject target, List<SftpBrowser.Source> sources) throws Exception {
        List<String> paths = new ArrayList<>();
        for (SftpBrowser.Source source : sources) {
            try (InputStream in = source.open()) {
                if (in == null) throw new IOException("파일을 읽을 수 없습니다: " + source.name());
                paths.add(connection.upload(in, source.size(), source.name()));
            }
        }
        return connection.insert(target, paths);
    }

    /** The agent is chosen before the picker opens; insert refuses if its terminal changes meanwhile. */
    private void attach(String request, SshConnection connection) {
        workers.execute(() -> {
            try {
                JSONObject target = connection.target();
                runOnUiThread(() -> {
                    try {
                        if (attaching != null) throw new IOException("첨부할 파일을 선택하고 있습니다.");
                        launchDocumentPicker(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_ATTACH);
                        attaching = new Attach(request, connection, target);
                    } catch (Exception error) {
                        result(request, null, message(error));
                    }
                });
            } catch (Exception error) {
                result(request, null, message(error));
            }
        });
    }

    private void attached(int resultCode, Intent data) {
        Attach pending = attaching;
        attaching = null;
        if (pending == null) return;
        List<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
            } else if (data.getData() != null) uris.add(data.getData());
        }
        if (uris.isEmpty()) {
            run(pending.request, () -> new JSONObject().put("cancelled", true));
            return;
        }
        run(pending.request, () -> {
            List<SftpBrowser.Source> sources = new ArrayList<>();
            for (Uri uri : uris) {
                if (!"content".equals(uri.getScheme())) throw new IOException("허용되지 않는 파일 URI");
                sources.add(source(sftp.displayName(uri), sftp.size(uri), () -> getContentResolver().openInputStream(uri)));
            }
            return insertFiles(pending.connection, pending.target, sources);
        });
    }

    private void preview(String request, JSONObject data) throws Exception {
        String id = data.getString("id");
        String token = data.getString("token");
        SshConnection connection = live(id);
        Preview preview = new Preview(id, new NativeImagePreview.Request(token));
        Preview old = previews.put(token, preview);
        if (old != null) old.request.cancel();
        BooleanSupplier current = () -> !destroyed && previews.get(token) == preview
                && connections.get(id) == connection && connection.active();
        workers.execute(() -> {
            try {
                JSONObject image = NativeImagePreview.read(connection, data.getString("path"),
                        data.optString("base"), preview.request, current);
                if (!image.optBoolean("needsBase")) files.cachePreview(id, token, image, current);
                result(request, image, null);
            } catch (Exception error) {
                result(request, null, message(error));
            } finally {
                previews.remove(token, preview);
            }
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (keychainActions.onActivityResult(requestCode, resultCode, data)
                || files.onActivityResult(requestCode, resultCode, data)
                || sftp.onActivityResult(requestCode, resultCode, data)
                || updates.onActivityResult(requestCode, resultCode, data)) return;
        if (requestCode == PICK_ATTACH) attached(resultCode, data);
    }

    @Override protected void onDestroy() {
        destroyed = true;
        for (CompletableFuture<Boolean> question : questions) question.complete(false);
        for (SshConnection connection : connections.values()) connection.close();
        connections.clear();
        for (Preview preview : previews.values()) preview.request.cancel();
        files.close();
        sftp.close();
        updates.close();
        workers.shutdownNow();
        web.destroy();
        super.onDestroy();
    }
}
