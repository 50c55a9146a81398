package com.raldetec.herdrconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part around MainActivity under Robolectric: posts the page's messages through the
 * HerdrNative bridge, collects the calls the page would receive, and plays the user and the
 * system: dialogs, the document pickers and the install-permission screen.
 */
final class Host {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /** What the user would see besides the page: dialogs, started activities, the app's log. */
    final List<String> seen = new ArrayList<>();
    private final RecordingWebView web;
    private final Object bridge;
    private final Method post;
    private final PrintStream out;
    private final List<IntentForResult> pending = new ArrayList<>();
    private int printed;
    private int dialogs;
    private int logs;
    private int requests;

    interface Condition { boolean holds() throws Exception; }

    Host(PrintStream out) throws Exception {
        this.out = out;
        AndroidKeyStoreStandIn.install();
        Robolectric.setupContentProvider(HostFiles.class, HostFiles.AUTHORITY);
        // A new device has not allowed this app to install packages (the shadow keeps it between runs).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = Shadow.extract(view);
        String page = web.getLastLoadedUrl();
        try (InputStream in = activity.getAssets().open(page.substring(page.lastIndexOf('/') + 1))) {
            show("page: " + page + " (" + in.readAllBytes().length + " bytes)");
        }
        bridge = web.getJavascriptInterface("HerdrNative");
        post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
    }

    private void show(String line) {
        seen.add(line);
        if (out != null) out.println(line);
    }

    /** The page's HerdrNative.postMessage. */
    void post(String message) throws Exception { post.invoke(bridge, message); }

    /** Runs the main looper's work and reports what appeared since the last call. */
    void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) pending.add(started);
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            show("activity: " + started.getAction() + (started.getData() != null ? " " + started.getData() : "")
                    + (started.getType() != null ? " " + started.getType() : ""));
            // The package installer is not started: the host only reads the APK through its
            // content URI and reports the byte count, so nothing is installed.
            if ("application/vnd.android.package-archive".equals(started.getType())) {
                long size = 0;
                try (InputStream in = activity.getContentResolver().openInputStream(started.getData())) {
                    for (int read; (read = in.read(new byte[65536])) >= 0; ) size += read;
                }
                show("installer read " + size + " bytes");
            }
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogs < shown.size(); dialogs++) {
            if (shown.get(dialogs) instanceof AlertDialog dialog) {
                ShadowAlertDialog shadow = Shadow.extract(dialog);
                show("dialog: " + shadow.getTitle() + " | " + shadow.getMessage());
            }
        }
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("HerdrConnect");
        for (; logs < items.size(); logs++) show("log: " + items.get(logs).msg);
        if (out != null) for (String script : web.scripts(printed)) { out.println(script); printed++; }
    }

    /** Idles until the condition holds, failing after the timeout. */
    void waitFor(String what, long millis, Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.holds()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    /** Waits until a line containing text is shown after the first `from` lines. */
    void awaitShown(int from, String text) throws Exception {
        waitFor(text, 60_000, () -> seen.subList(from, seen.size()).stream().anyMatch(line -> line.contains(text)));
    }

    void pause(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(5); }
    }

    /** Every page call of that function, as its parsed argument list. */
    List<JSONArray> calls(String function) throws Exception {
        List<JSONArray> found = new ArrayList<>();
        for (String script : web.scripts(0)) {
            if (script.startsWith(function + "(")) found.add(new JSONArray("[" + script.substring(function.length() + 1, script.length() - 1) + "]"));
        }
        return found;
    }

    /** The events of one connection of one type, their data in order. */
    List<String> events(String id, String type) throws Exception {
        List<String> found = new ArrayList<>();
        for (JSONArray call : calls("herdrEvent")) {
            if (call.getString(0).equals(id) && call.getString(1).equals(type)) found.add(call.optString(2));
        }
        return found;
    }

    /** A connection's terminal output so far, its data events decoded. */
    String output(String id) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String data : events(id, "data")) text.append(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
        return text.toString();
    }

    /** Posts a message and returns its request id. */
    String send(String type, String data) throws Exception {
        String request = "r" + (++requests);
        post(new JSONObject().put("type", type).put("request", request).put("data", new JSONObject(data)).toString());
        return request;
    }

    /** The herdrResult arguments for a request: request, value, error. */
    JSONArray answer(String request) throws Exception {
        JSONArray[] found = new JSONArray[1];
        waitFor("answer to " + request, 60_000, () -> {
            for (JSONArray call : calls("herdrResult")) if (call.getString(0).equals(request)) found[0] = call;
            return found[0] != null;
        });
        return found[0];
    }

    Object value(String request) throws Exception {
        JSONArray answer = answer(request);
        if (!answer.isNull(2)) throw new AssertionError(request + " failed: " + answer.get(2));
        return answer.get(1);
    }

    String error(String request) throws Exception {
        JSONArray answer = answer(request);
        if (answer.isNull(2)) throw new AssertionError(request + " succeeded: " + answer.get(1));
        return answer.getString(2);
    }

    Object call(String type, String data) throws Exception { return value(send(type, data)); }

    String fail(String type, String data) throws Exception { return error(send(type, data)); }

    AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog alert && alert.isShowing() ? alert : null;
    }

    /** Presses yes, no or cancel on the newest dialog. */
    void press(String button) throws Exception {
        waitFor("a dialog", 60_000, () -> dialog() != null);
        AlertDialog dialog = dialog();
        if (button.equals("cancel")) dialog.cancel();
        else dialog.getButton(button.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private IntentForResult take(String action) throws Exception {
        waitFor(action, 60_000, () -> pending.stream().anyMatch(started -> action.equals(started.intent.getAction())));
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (action.equals(pending.get(i).intent.getAction())) return pending.remove(i);
        }
        throw new AssertionError(action);
    }

    /** Answers the open-document picker with these files; none means the user backed out. */
    void pick(File... files) throws Exception {
        IntentForResult picker = take(Intent.ACTION_OPEN_DOCUMENT);
        Intent data = null;
        if (files.length == 1) data = new Intent().setData(HostFiles.uri(files[0]));
        else if (files.length > 1) {
            data = new Intent();
            ClipData clip = ClipData.newRawUri("files", HostFiles.uri(files[0]));
            for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(HostFiles.uri(files[i])));
            data.setClipData(clip);
        }
        shadowOf(activity).receiveResult(picker.intent, files.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle();
    }

    /** Answers the create-document picker with this file, or backs out with null. */
    void save(File file) throws Exception {
        IntentForResult picker = take(Intent.ACTION_CREATE_DOCUMENT);
        if (file != null) file.createNewFile();
        shadowOf(activity).receiveResult(picker.intent, file != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                file != null ? new Intent().setData(HostFiles.uri(file)) : null);
        idle();
    }

    /** Returns from the install-permission screen, granted or not. */
    void install(boolean grant) throws Exception {
        // No settings screen is shown: the grant is set directly on the shadow package manager,
        // and the screen is closed with RESULT_CANCELED either way, so the app has to check
        // canRequestPackageInstalls again instead of relying on the result code.
        IntentForResult screen = take(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(grant);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        idle();
    }

    void close() throws Exception {
        controller.pause().stop().destroy();
        idle();
    }
}
