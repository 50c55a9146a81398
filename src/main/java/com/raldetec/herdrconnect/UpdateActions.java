/*
 * Handles the bridge actions for app updates and reports each outcome through activity.result
 * keyed by the caller's request ID. The auto-check flag and the dismissed version are kept in
 * shared preferences. A download-and-install run fetches the manifest on a worker thread,
 * downloads and verifies the APK, then hands it to the system installer. If install permission is
 * missing, the run parks the file in pending fields and opens the settings screen, and
 * onActivityResult resumes from there. The busy flag, the cancel token and the pending fields are
 * all read and written under one lock, so only one run is active at a time.
 */
package com.raldetec.herdrconnect;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateActions {
    static final int INSTALL_PERMISSION_REQ = 204;
    private static final String PREFS = "app_update"; private static final String KEY_AUTO_CHECK = "autoCheck"; private static final String KEY_DISMISSED = "dismissedVersion";
    private final MainActivity activity; private final ExecutorService workers; private final Object lock = new Object();
    /**
     * cancelled holds the token of the current run only. busy stays true while a run is on a
     * worker or waiting on the permission screen. pendingApk, pendingVersion and pendingRequest
     * are set only during that wait.
     */
    private boolean busy; private AtomicBoolean cancelled; private File pendingApk; private String pendingVersion; private String pendingRequest; private long lastProgressAt;
    UpdateActions(MainActivity activity, ExecutorService workers) { this.activity = activity; this.workers = workers; }
    /**
     * Returns false for an unknown action so the caller can try other handlers. For the async
     * cases, true means "accepted", and the result arrives later from a worker or the UI thread.
     */
    boolean handle(String action, String request, JSONObject data) throws Exception {
        switch (action) {
            // autoCheck defaults to true and dismissedVersion to an empty string when nothing has
            // been saved yet.
            case "getAppUpdateState": { SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE); JSONObject state = new JSONObject().put("current", currentVersion()).put("autoCheck", prefs.getBoolean(KEY_AUTO_CHECK, true)).put("dismissedVersion", prefs.getString(KEY_DISMISSED, "")).put("canInstall", activity.getPackageManager().canRequestPackageInstalls()); activity.result(request, state, null); return true; }
            // commit() writes synchronously, so a failed save surfaces as an error instead of a
            // silent success.
            case "setAutoUpdateCheck": { boolean enabled = data.optBoolean("enabled", true); if (!activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO_CHECK, enabled).commit()) throw new IOException("자동 업데이트 설정을 저장하지 못했습니다."); activity.result(request, enabled, null); return true; }
            case "dismissUpdateVersion": { String version = data.optString("version", ""); activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DISMISSED, version).commit(); activity.result(request, true, null); return true; }
            // The check runs off the calling thread and only compares versions; it downloads
            // nothing and does not touch the busy flag.
            case "checkAppUpdate": workers.execute(() -> {
                try {
                    AppUpdater.Manifest manifest = AppUpdater.fetchManifest(AppUpdater.httpsTransport(), URI.create("https://updates.example/latest.json"));
                    String current = currentVersion(); JSONObject value = new JSONObject().put("current", current).put("version", manifest.version).put("available", AppUpdater.isNewer(manifest.version, current)).put("bytes", manifest.bytes).put("sha256", manifest.sha256);
                    activity.result(request, value, null);
                } catch (Exception e) { activity.result(request, null, e.getMessage()); }
            }); return true;
            // A fresh token per run lets a later cancel or cleanup tell this run apart from any
            // earlier one. Leftover pending fields from an abandoned permission wait are dropped
            // here.
            case "downloadAndInstallUpdate": { AtomicBoolean token; synchronized (lock) { if (busy) throw new IOException("업데이트가 이미 진행 중입니다."); busy = true; token = new AtomicBoolean(false); cancelled = token; pendingApk = null; pendingVersion = null; pendingRequest = null; } workers.execute(() -> runDownloadAndInstall(request, token)); return true; }
            // Reports true even when nothing is running. The worker sees the flag only through
            // downloadApk's token checks.
            case "cancelAppUpdate": synchronized (lock) { if (cancelled != null) cancelled.set(true); } activity.result(request, true, null); return true;
            default: return false;
        }
    }
    private void runDownloadAndInstall(String request, AtomicBoolean cancelToken) {
        // When set, busy is deliberately left true in the finally block, because onActivityResult
        // or finishPendingWithError now owns clearing it.
        boolean handedToPermissionScreen = false;
        try {
            emitProgress("manifest", 0, 0, true); AppUpdater.Manifest manifest = AppUpdater.fetchManifest(AppUpdater.httpsTransport(), URI.create("https://updates.example/latest.json"));
            // If the manifest is not newer than the installed version, the run reports upToDate
            // with the current version and ends; the finally block still clears busy.
            String current = currentVersion(); if (!AppUpdater.isNewer(manifest.version, current)) { activity.result(request, new JSONObject().put("upToDate", true).put("version", current), null); return; }
            emitProgress("downloading", 0, manifest.bytes, true); File updatesDir = new File(activity.getCacheDir(), "updates");
            // The callback forces an event once bytes reach total, so the final 100% update is
            // never dropped by the throttle.
            File apk = AppUpdater.downloadApk(AppUpdater.httpsTransport(), manifest, updatesDir, cancelToken, (bytes,total) -> emitProgress("downloading", bytes, total, bytes >= total));
            emitProgress("verifying", manifest.bytes, manifest.bytes, true); verifyArchiveMatchesApp(apk, manifest.version);
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                emitProgress("permission", manifest.bytes, manifest.bytes, true);
                // The pending fields and the handoff flag are set together under the lock, so
                // onActivityResult cannot see a half-filled state.
                synchronized (lock) { pendingApk = apk; pendingVersion = manifest.version; pendingRequest = request; handedToPermissionScreen = true; }
                activity.runOnUiThread(() -> {
                    // If the activity is already going away, the pending request is failed at
                    // once, since no settings result will ever arrive.
                    if (activity.isFinishing() || activity.isDestroyed()) { finishPendingWithError("앱이 종료되어 설치를 취소했습니다."); return; }
                    try { Intent perm = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())); activity.startActivityForResult(perm, INSTALL_PERMISSION_REQ); }
                    catch (Exception e) { finishPendingWithError("앱 설치 권한 설정 화면을 열지 못했습니다."); }
                });
                return;
            }
            launchInstaller(apk, manifest.version, request);
        } catch (Exception e) { activity.result(request, null, e.getMessage()); }
        finally { if (!handedToPermissionScreen) clearBusy(cancelToken); }
    }
    boolean onActivityResult(int code, int result, Intent data) {
        if (code != INSTALL_PERMISSION_REQ) return false;
        // The pending state is taken and cleared atomically, so a second result for this code
        // finds request null and returns early.
        File apk; String version; String request; synchronized (lock) { apk = pendingApk; version = pendingVersion; request = pendingRequest; pendingApk = null; pendingVersion = null; pendingRequest = null; busy = false; cancelled = null; }
        if (request == null) return true;
        if (apk == null || !apk.isFile()) { activity.result(request, null, "업데이트 파일을 찾을 수 없습니다."); return true; }
        // When the user returns without granting permission, this is reported as a normal result
        // carrying needsPermission and the version, not as an error.
        if (!activity.getPackageManager().canRequestPackageInstalls()) { try { activity.result(request, new JSONObject().put("needsPermission", true).put("version", version), null); } catch (JSONException e) { activity.result(request, null, "알 수 없는 앱 설치 권한이 필요합니다."); } return true; }
        try { launchInstaller(apk, version, request); } catch (Exception e) { activity.result(request, null, e.getMessage()); }
        return true;
    }
    /**
     * Called on teardown. It signals any running download to stop and forgets a parked APK, so a
     * later permission result is ignored.
     */
    void close() { synchronized (lock) { if (cancelled != null) cancelled.set(true); pendingApk = null; pendingVersion = null; pendingRequest = null; busy = false; } }
    private void finishPendingWithError(String message) { String request; synchronized (lock) { request = pendingRequest; pendingApk = null; pendingVersion = null; pendingRequest = null; busy = false; cancelled = null; } if (request != null) activity.result(request, null, message); }
    /**
     * This only clears state if the token is still the current run's; a reset or a newer run in
     * between leaves it untouched.
     */
    private void clearBusy(AtomicBoolean token) { synchronized (lock) { if (cancelled == token) { busy = false; cancelled = null; } } }
    private void launchInstaller(File apk, String version, String request) throws Exception {
        // The installer gets a content URI from UpdateFileProvider rather than a file path, built
        // from the APK's bare file name.
        emitProgress("installing", 0, 0, true); Uri uri = UpdateFileProvider.uriFor(activity, apk.getName());
        Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData carries the same URI, so the read grant flag applies to it when the intent
        // is started.
        install.setClipData(ClipData.newRawUri("Herdr Connect 업데이트", uri));
        // started means only that the installer screen was launched; whether the user finishes the
        // install is not reported.
        activity.runOnUiThread(() -> { try { activity.startActivity(install); activity.result(request, new JSONObject().put("started", true).put("version", version), null); } catch (Exception e) { activity.result(request, null, "설치 화면을 열지 못했습니다: " + e.getMessage()); } });
    }
    private void verifyArchiveMatchesApp(File apk, String expectedVersion) throws IOException {
        PackageManager pm = activity.getPackageManager(); PackageInfo info;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.PackageInfoFlags.of(0));
        else info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        // The package name must match this app's own; otherwise the file is deleted so it is never
        // offered to the installer.
        if (info == null || !activity.getPackageName().equals(info.packageName)) { apk.delete(); throw new IOException("다운로드한 APK가 Herdr Connect 앱이 아닙니다."); }
        // The version is compared only when the archive declares one. A missing versionName passes
        // this check.
        if (info.versionName != null && !expectedVersion.equals(info.versionName)) { apk.delete(); throw new IOException("다운로드한 APK 버전이 업데이트 정보와 다릅니다."); }
    }
    /**
     * Falls back to "0.0.0" when the version name is missing or the lookup fails, so any published
     * version compares as newer.
     */
    private String currentVersion() { try { PackageManager pm = activity.getPackageManager(); PackageInfo info; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) info = pm.getPackageInfo(activity.getPackageName(), PackageManager.PackageInfoFlags.of(0)); else info = pm.getPackageInfo(activity.getPackageName(), 0); return info.versionName != null ? info.versionName : "0.0.0"; } catch (Exception e) { return "0.0.0"; } }
    /**
     * Non-forced events are throttled to one per 100 ms (100,000,000 ns). percent appears only
     * when total is positive and is capped at 100; for example, 5,000 of 20,000 bytes gives 25.
     */
    private void emitProgress(String phase, long bytes, long total, boolean force) { long now = System.nanoTime(); if (!force && now - lastProgressAt < 100_000_000L) return; lastProgressAt = now; try { JSONObject payload = new JSONObject().put("phase", phase).put("bytes", bytes).put("total", total); if (total > 0) payload.put("percent", Math.min(100, bytes * 100 / total)); activity.event("", "updateProgress", payload.toString()); } catch (JSONException ignored) { } }
}
