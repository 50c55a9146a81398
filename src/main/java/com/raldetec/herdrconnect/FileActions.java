/*
 * Turns web-side file requests into documents saved on the device. A download request registers a
 * Job under its token. A worker then prepares a remote download plan, or copies the cached preview
 * image, and the UI thread opens a create-document picker. The picker result starts a worker that
 * writes the bytes to the chosen content URI. Results go back through activity.result at most once
 * per job, guarded by the finished flag, and progress goes out as downloadProgress events. The
 * jobs map, the single picking slot and the preview snapshot are shared between UI and worker
 * threads, so each stage rechecks active(job) to stop on cancel or disconnect.
 */
package com.raldetec.herdrconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class FileActions {
    /**
     * Supplied by the owner: get returns the current connection for an id, and alive is the global
     * gate that active() checks before anything else.
     */
    interface Connections {
        SshConnection get(String connectionId);

        boolean alive();
    }

    /**
     * Request code passed to launchDocumentPicker and matched in onActivityResult to recognise the
     * save picker's answer.
     */
    private static final int SAVE_FILE = 201;
    private final MainActivity activity;
    private final ExecutorService workers;
    private final Connections connections;
    /**
     * One job per token: putIfAbsent rejects a second request with the same token, and finish
     * removes the entry only while it still maps to that job.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /**
     * Cached preview image; read and replaced only under this object's monitor.
     */
    private Snapshot snapshot;
    /**
     * The single job waiting on the document picker; while it is set, another pick fails instead
     * of overwriting it.
     */
    private volatile Job picking;

    FileActions(MainActivity activity, ExecutorService workers, Connections connections) {
        this.activity = activity;
        this.workers = workers;
        this.connections = connections;
    }

    /**
     * A job stays active only while connections are alive, its token still maps to this exact job,
     * it is not cancelled, and, unless it copies a snapshot, the id still resolves to the same
     * live connection it started with.
     */
    private boolean active(Job job) {
        return connections.alive() && jobs.get(job.token) == job && !job.transfer.cancelled.get()
                && (job.snapshotJob || connections.get(job.id) == job.connection && job.connection.active());
    }

    /**
     * The compareAndSet makes the first caller win, so a cancel, a disconnect and a worker error
     * racing each other produce a single result.
     */
    private void finish(Job job, Object result, String error) {
        if (!job.finished.compareAndSet(false, true)) return;
        jobs.remove(job.token, job);
        synchronized (job) {
            // While a save worker is writing the bytes, they are left alone here and wiped in that
            // worker's finally block instead.
            if (job.bytes != null && !job.saving) {
                Arrays.fill(job.bytes, (byte) 0);
                job.bytes = null;
            }
        }
        activity.result(job.request, result, error);
    }

    private void progress(Job job, String state, long bytes, long size) {
        long now = System.nanoTime();
        // Intermediate download updates are sent at most every 100 ms.
        if (state.equals("downloading") && bytes < size && bytes > 0 && now - job.lastProgress < 100_000_000L) return;
        job.lastProgress = now;
        try {
            JSONObject value = new JSONObject().put("token", job.token).put("state", state)
                    .put("bytes", bytes).put("size", size).put("name", job.name == null ? "" : job.name);
            // Percent uses integer division and is capped at 100, so 512 of 2048 bytes gives 25.
            if (size > 0) value.put("percent", Math.min(100, bytes * 100 / size));
            activity.event(job.id, "downloadProgress", value.toString());
        } catch (JSONException ignored) {}
    }

    boolean handle(String type, String request, JSONObject data) throws Exception {
        if (type.equals("cancelDownload")) {
            Job job = jobs.get(data.optString("token"));
            if (job != null) {
                // Finished first, so the worker's own error on noticing the cancel is never the
                // answer.
                progress(job, "cancelled", 0, 0);
                finish(job, new JSONObject().put("cancelled", true), null);
                job.transfer.cancel();
            }
            activity.result(request, true, null);
            return true;
        }
        if (!type.equals("downloadFile") && !type.equals("savePreviewImage")) return false;
        String token = data.getString("token");
        String id = data.getString("id");
        // Tokens become map keys and event fields, so only 1 to 64 letters, digits or hyphens are
        // accepted.
        if (!token.matches("[A-Za-z0-9-]{1,64}")) throw new IOException("파일 요청이 올바르지 않습니다.");
        SshConnection connection = connections.get(id);
        if (connection == null || !connection.active()) throw new IOException("서버에 연결한 뒤 파일을 저장하세요.");
        Job job = new Job(request, id, token, connection);
        // Registered before any work starts, so a duplicate token fails without touching the
        // existing job.
        if (jobs.putIfAbsent(token, job) != null) throw new IOException("같은 다운로드 요청이 진행 중입니다.");
        try {
            if (type.equals("savePreviewImage")) {
                synchronized (this) {
                    if (snapshot == null || !snapshot.id.equals(id)
                            || !snapshot.token.equals(data.optString("previewToken", token))) {
                        throw new IOException("현재 열린 이미지 미리보기를 다시 선택하세요.");
                    }
                    // The job gets its own copy, so wiping it after saving leaves the cached
                    // preview usable.
                    job.bytes = snapshot.bytes.clone();
                    job.snapshotJob = true;
                    job.name = snapshot.name;
                }
            }
            workers.execute(() -> {
                try {
                    if (!job.snapshotJob) {
                        job.plan = NativeFileDownload.prepare(connection, data.getString("path"), data.optString("base"),
                                connection.remoteShell(), job.transfer, () -> active(job));
                        // A plan that needs a base directory is answered as a normal result
                        // carrying the message, not as an error.
                        if (job.plan.needsBase) {
                            finish(job, new JSONObject().put("needsBase", true)
                                    .put("message", job.plan.message), null);
                            return;
                        }
                        job.name = job.plan.name;
                    }
                    NativeFileDownload.check(job.transfer, () -> active(job));
                    // The picker must be launched from the UI thread.
                    activity.runOnUiThread(() -> pick(job));
                } catch (Exception error) { finish(job, null, error.getMessage()); }
            });
        } catch (Exception error) { finish(job, null, error.getMessage()); }
        return true;
    }

    private void pick(Job job) {
        try {
            if (!active(job)) throw new IOException("파일 저장이 취소되었습니다.");
            if (picking != null) throw new IOException("다른 파일 저장 위치를 선택하고 있습니다.");
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, job.name);
            activity.launchDocumentPicker(intent, SAVE_FILE);
            // Set only after the launch call returns, so a failed launch leaves the slot free.
            picking = job;
        } catch (Exception error) { finish(job, null, error.getMessage()); }
    }

    boolean onActivityResult(int code, int result, Intent data) {
        if (code != SAVE_FILE) return false;
        Job job = picking;
        // Cleared first, so the next save can open the picker even while this result is still
        // being written.
        picking = null;
        if (job == null) return true;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            finish(job, cancelledResult(), null);
            return true;
        }
        Uri uri = data.getData();
        workers.execute(() -> {
            byte[] owned;
            // Marking saving under the job lock stops a concurrent finish from zeroing the array
            // this worker is about to write.
            synchronized (job) { job.saving = true; owned = job.bytes; }
            boolean complete = false;
            try {
                if (!"content".equals(uri.getScheme()))
                    throw new IOException("문서 선택으로 저장 위치를 선택하세요.");
                NativeFileDownload.check(job.transfer, () -> active(job));
                // Snapshot jobs report the array length; remote downloads use the size from their
                // plan.
                long size = owned != null ? owned.length : job.plan.size;
                progress(job, "downloading", 0, size);
                try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "w")) {
                    if (out == null) throw new IOException("저장 위치를 열 수 없습니다.");
                    NativeFileDownload.Progress reporter = (done, total) -> progress(job, "downloading", done, total);
                    if (owned != null) NativeFileDownload.writeSnapshot(owned, out, job.transfer, () -> active(job), reporter);
                    else NativeFileDownload.save(job.connection, job.plan, out, job.transfer, () -> active(job), reporter);
                }
                NativeFileDownload.check(job.transfer, () -> active(job));
                complete = true;
                showCompleted(uri, job.name);
                progress(job, "completed", size, size);
                finish(job, new JSONObject().put("saved", true).put("name", job.name).put("size", size), null);
            } catch (Exception error) {
                // A job already finished elsewhere, such as by cancelDownload, has already sent
                // its final progress state, so none is repeated.
                if (!job.finished.get()) progress(job, job.transfer.cancelled.get() ? "cancelled" : "failed", 0, 0);
                finish(job, null, error.getMessage());
            } finally {
                synchronized (job) {
                    if (owned != null) Arrays.fill(owned, (byte) 0);
                    job.bytes = null;
                    job.saving = false;
                }
                // Any save that did not complete removes the partially written document from the
                // chosen location.
                if (!complete) try {
                    DocumentsContract.deleteDocument(activity.getContentResolver(), uri);
                } catch (Exception ignored) {}
            }
        });
        return true;
    }

    /**
     * Putting a constant key cannot realistically fail, so the checked exception is rethrown
     * unchecked.
     */
    private static JSONObject cancelledResult() {
        try { return new JSONObject().put("cancelled", true); } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    static Intent openIntent(Uri uri, String name, String providerType) throws IOException {
        if (uri == null || !"content".equals(uri.getScheme())) throw new IOException("저장한 문서만 열 수 있습니다.");
        // Takes the text after the last dot, lower-cased: "Part.STL" gives "stl"; a name without a
        // dot is used whole.
        String extension = name == null ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // STL gets an explicit type, overriding whatever the extension lookup returned.
        if (extension.equals("stl")) type = "model/stl";
        // Falls back to the provider's reported type, then to a generic binary type.
        if (type == null) type = providerType == null || providerType.isEmpty()
                ? "application/octet-stream" : providerType;
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The clip data carries the URI so the read-permission grant applies to the receiving app.
        intent.setClipData(ClipData.newRawUri("다운로드한 파일", uri));
        return intent;
    }

    private void showCompleted(Uri uri, String name) {
        activity.runOnUiThread(() -> {
            // A dialog cannot be shown once the activity is going away, so the notice is dropped.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            new AlertDialog.Builder(activity).setTitle("다운로드 완료").setMessage(name)
                    .setPositiveButton("열기", (dialog, which) -> {
                        try {
                            activity.startActivity(openIntent(uri, name, activity.getContentResolver().getType(uri)));
                        } catch (ActivityNotFoundException error) {
                            activity.event("", "status", "이 파일을 열 수 있는 앱이 없습니다. 파일 형식에 맞는 앱을 설치하세요.");
                        } catch (Exception error) {
                            activity.event("", "status",
                                    "파일을 열지 못했습니다. 파일 앱에서 저장 위치를 확인하세요.");
                        }
                    }).setNegativeButton("닫기", null).show();
        });
    }

    /**
     * Convenience form that always caches, with no staleness check.
     */
    synchronized void cachePreview(String id, String token, JSONObject file) throws Exception {
        cachePreview(id, token, file, () -> true);
    }

    synchronized void cachePreview(String id, String token, JSONObject file, BooleanSupplier current)
            throws Exception {
        if (!current.getAsBoolean()) return;
        // The old preview is wiped even when the new file is then rejected, so a rejected image
        // never leaves a stale one behind.
        clearPreview(null);
        String data = file.optString("dataUrl");
        String mime = file.optString("mime");
        if (!mime.matches("image/(png|jpeg|webp|gif|bmp|avif)")
                || !data.startsWith("data:" + mime + ";base64,") || data.length() > 28 * 1024 * 1024) return;
        byte[] bytes = Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1));
        if (bytes.length < 1 || bytes.length > NativeImagePreview.MAX_BYTES) {
            Arrays.fill(bytes, (byte) 0);
            return;
        }
        String path = file.optString("path", "image");
        // Rechecked after decoding, since the preview may have become stale in the meantime; the
        // decoded bytes are wiped if so.
        if (!current.getAsBoolean()) {
            Arrays.fill(bytes, (byte) 0);
            return;
        }
        // The file name is the last path segment: "/srv/img/a.png" gives "a.png", and the default
        // "image" stays "image".
        snapshot = new Snapshot(id, token, path.substring(path.lastIndexOf('/') + 1), bytes);
    }

    synchronized void clearPreview(String token) {
        // A null token clears whatever is cached; otherwise only a matching token clears it.
        if (snapshot != null && (token == null || snapshot.token.equals(token))) {
            Arrays.fill(snapshot.bytes, (byte) 0);
            snapshot = null;
        }
    }

    void cancelConnection(String id) {
        // Concurrent map iteration tolerates finish removing entries during the loop.
        for (Job job : jobs.values()) if (job.id.equals(id)) {
            finish(job, null, "서버 연결이 종료되어 파일 저장을 취소했습니다.");
            job.transfer.cancel();
        }
        // Also drops the preview cached for that connection; re-entering the monitor in
        // clearPreview is allowed.
        synchronized (this) { if (snapshot != null && snapshot.id.equals(id)) clearPreview(null); }
    }

    void close() {
        // Each job is finished before its transfer is cancelled, so the closing message is the
        // answer and the transfer's own error is ignored.
        for (Job job : jobs.values()) { finish(job, null, "앱이 종료되어 파일 저장을 취소했습니다.");
            job.transfer.cancel(); }
        clearPreview(null);
    }

    /**
     * Decoded preview image with the connection id and token it belongs to; its bytes are zeroed
     * when it is cleared.
     */
    private static final class Snapshot {
        final String id;
        final String token;
        final String name;
        final byte[] bytes;

        Snapshot(String id, String token, String name, byte[] bytes) {
            this.id = id; this.token = token; this.name = name; this.bytes = bytes;
        }
    }

    /**
     * Per-request state, shared between the handling thread, the UI thread and worker threads.
     */
    private static final class Job {
        final String request;
        final String id;
        final String token;
        final SshConnection connection;
        final NativeFileDownload.Request transfer;
        final AtomicBoolean finished = new AtomicBoolean();
        NativeFileDownload.Plan plan;
        String name;
        byte[] bytes;
        boolean snapshotJob;
        boolean saving;
        long lastProgress;

        Job(String request, String id, String token, SshConnection connection) {
            this.request = request; this.id = id; this.token = token; this.connection = connection;
            // The transfer request is created per job and carries the same token.
            this.transfer = new NativeFileDownload.Request(token);
        }
    }
}
