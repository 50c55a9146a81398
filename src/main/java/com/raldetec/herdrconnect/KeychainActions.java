/*
 * Handles keychain actions from the activity by name and runs most of them on the worker executor.
 * Each action is answered through activity.result under the caller's request id, with either a
 * value or an error message. Reads that pair stored keys with profile references hold the shared
 * lock. Deleting or revealing a key first asks for confirmation in a dialog. A file chosen in the
 * document picker is read in the background into a held buffer, which the next importKey without
 * pasted text takes. clear() bumps an epoch so that a read still in flight is dropped.
 */
package com.raldetec.herdrconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

final class KeychainActions {
    /**
     * Request code that onActivityResult uses to recognize the key picker's result.
     */
    private static final int PICK_KEY = 103;
    private final MainActivity activity;
    private final KeychainStore store;
    private final CredentialStore credentials;
    private final ExecutorService workers;
    /**
     * Shared monitor held while key lists and profile references are read together, so the two
     * stay consistent.
     */
    private final Object lock;
    private final Profiles profiles;
    /**
     * Request id of the open picker, set during the UI-thread launch; while it is non-null, a
     * second pick is refused until onActivityResult takes it.
     */
    private String pickingRequest;
    private long pickingEpoch;
    /**
     * Guarded by this; clear() increments it, and a picked file whose captured epoch differs is
     * discarded.
     */
    private long selectionEpoch;
    /**
     * Picked key bytes waiting for importKey; they are zeroed whenever replaced or cleared.
     */
    private volatile byte[] selected;

    interface Task {
        Object run() throws Exception;
    }

    interface Profiles {
        JSONArray references() throws Exception;

        JSONObject get(String id) throws Exception;
    }

    KeychainActions(MainActivity activity, KeychainStore store, CredentialStore credentials,
            ExecutorService workers, Object lock, Profiles profiles) {
        this.activity = activity;
        this.store = store;
        this.credentials = credentials;
        this.workers = workers;
        this.lock = lock;
        this.profiles = profiles;
    }

    /**
     * Runs the task on a worker and reports its return value, or the exception message on failure,
     * under the same request id.
     */
    private void run(String request, Task task) {
        workers.execute(() -> {
            try {
                activity.result(request, task.run(), null);
            } catch (Exception error) {
                activity.result(request, null, error.getMessage());
            }
        });
    }

    /**
     * Returns true when the action is handled here and false otherwise. Outcomes arrive later
     * through activity.result, except for clearKeychainImport, which answers at once.
     */
    boolean handle(String action, String request, JSONObject data) throws Exception {
        switch (action) {
        case "listKeys":
            run(request, () -> {
                synchronized (lock) {
                    JSONArray items = store.list();
                    JSONArray referenced = profiles.references();
                    // For each key, usedBy lists the names of profiles whose keyId equals the
                    // key's id. For example, a key used by two profiles gets both names, and an
                    // unnamed profile appears as 서버.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        JSONArray used = new JSONArray();
                        for (int r = 0; r < referenced.length(); r++) {
                            JSONObject profile = referenced.getJSONObject(r);
                            if (item.getString("id").equals(profile.optString("keyId")))
                                used.put(profile.optString("name", "서버"));
                        }
                        item.put("usedBy", used);
                    }
                    return items;
                }
            });
            return true;
        case "importKey":
            run(request, () -> {
                String pasted = data.optString("privateKeyText");
                byte[] key;
                // Pasted text takes priority; clear() then drops any picked file and invalidates a
                // read still in flight.
                if (!pasted.trim().isEmpty()) {
                    key = KeyMaterial.fromText(pasted);
                    clear();
                } else synchronized(this) {
                    key = selected;
                    selected = null;
                }
                if (key == null)
                    throw new IOException("개인 키 파일을 선택하거나 전체 키를 붙여넣으세요.");
                try {
                    return store.importKey(data.getString("name"), key,
                            data.optString("passphrase"), data.optBoolean("rememberPassphrase"));
                } finally {
                    // The array is wiped whether the import succeeds or throws, so it is only
                    // valid during importKey.
                    Arrays.fill(key, (byte) 0);
                }
            });
            return true;
        case "generateKey":
            run(request, () -> store.generate(data.getString("name"),
                    data.optString("passphrase"), data.optBoolean("withoutPassphrase"),
                    data.optBoolean("rememberPassphrase")));
            return true;
        case "renameKey":
            run(request, () -> store.rename(data.getString("id"), data.getString("name")));
            return true;
        case "importSavedKey":
            run(request, () -> {
                CredentialStore.Credentials saved;
                synchronized (lock) {
                    JSONObject profile = profiles.get(data.getString("profileId"));
                    // Only key-auth profiles with an empty keyId qualify; others are refused
                    // before any credentials load.
                    if (profile == null || !profile.optString("authMode").equals("key")
                            || !profile.optString("keyId").isEmpty())
                        throw new IOException("기존 서버에 저장된 개인 키를 선택하세요.");
                    saved = credentials.load(profile);
                }
                if (saved == null || saved.privateKey == null)
                    throw new IOException("이 서버에 저장된 개인 키가 없습니다.");
                try {
                    return store.importKey(data.getString("name"), saved.privateKey,
                            saved.secret, data.optBoolean("rememberPassphrase"));
                } finally {
                    // Wipes the loaded key copy after the import attempt.
                    Arrays.fill(saved.privateKey, (byte) 0);
                }
            });
            return true;
        case "deleteKey":
            confirm(request, "키 삭제", "이 키를 키체인에서 삭제할까요? 사용 중인 키는 삭제할 수 없습니다.", () -> {
                synchronized (lock) {
                    // References are read under the lock so profile changes cannot interleave with
                    // the removal.
                    store.remove(data.getString("id"), profiles.references());
                }
                return true;
            });
            return true;
        case "revealKey":
            confirm(request, "개인 키 보기", "개인 키 원문을 화면에 표시할까요?", () ->
                    new JSONObject().put("privateKey", store.revealPrivate(data.getString("id"))));
            return true;
        case "pickKeychainFile":
            activity.runOnUiThread(() -> {
                try {
                    if (pickingRequest != null) throw new IOException("키 파일 선택이 진행 중입니다.");
                    activity.launchDocumentPicker(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), PICK_KEY);
                    // Set only after the launch call returns, so a failed launch leaves no pending
                    // pick.
                    pickingRequest = request;
                    synchronized (this) {
                        // Snapshot taken under this; a clear() after this point causes the later
                        // file read to be discarded.
                        pickingEpoch = selectionEpoch;
                    }
                } catch (Exception error) {
                    activity.result(request, null, error.getMessage());
                }
            });
            return true;
        case "clearKeychainImport":
            clear();
            activity.result(request, true, null);
            return true;
        default:
            return false;
        }
    }

    private void confirm(String request, String title, String message, Task task) {
        activity.runOnUiThread(() -> {
            // A finishing activity cannot show a dialog, so the request is answered false at once;
            // declining or cancelling the dialog also answers false.
            if (activity.isFinishing() || activity.isDestroyed()) {
                activity.result(request, false, null);
                return;
            }
            new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                    .setPositiveButton("확인", (dialog, button) -> run(request, task))
                    .setNegativeButton("취소", (dialog, button) -> activity.result(request, false, null))
                    .setOnCancelListener(dialog -> activity.result(request, false, null)).show();
        });
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_KEY) return false;
        String pending = pickingRequest;
        // Cleared before any checks so the next pick is allowed, whatever this result holds.
        pickingRequest = null;
        if (pending == null) return true;
        // A cancelled or empty pick reports an empty object, not an error.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            activity.result(pending, new JSONObject(), null);
            return true;
        }
        Uri uri = data.getData();
        // Captured now so the background read can compare it against selectionEpoch.
        long epoch = pickingEpoch;
        run(pending, () -> {
            if (!"content".equals(uri.getScheme()))
                throw new IOException("문서 선택으로 개인 키를 가져오세요.");
            byte[] bytes;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("키 파일을 읽지 못했습니다.");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) >= 0) {
                    // Checked before writing: after 57,344 bytes, an 8,192-byte chunk reaches
                    // 65,536 and passes, while any further byte fails.
                    if (out.size() + read > KeyMaterial.LIMIT)
                        throw new IOException("개인 키는 64 KiB 이하여야 합니다.");
                    out.write(chunk, 0, read);
                }
                bytes = out.toByteArray();
            }
            synchronized (this) {
                // A clear() since the picker opened discards the bytes and reports no selection.
                if (epoch != selectionEpoch) {
                    Arrays.fill(bytes, (byte) 0);
                    return new JSONObject();
                }
                // Zeroes the previous pick before replacing it.
                if (selected != null) Arrays.fill(selected, (byte) 0);
                selected = bytes;
            }
            return new JSONObject().put("selected", true);
        });
        return true;
    }

    /**
     * Uses the same monitor as the import handoff and the file read, so the epoch bump and the
     * wipe are atomic with respect to both.
     */
    synchronized void clear() {
        selectionEpoch++;
        if (selected != null) Arrays.fill(selected, (byte) 0);
        selected = null;
    }
}
