/*
 * Keeps a persisted keychain of SSH private keys, each stored as public metadata plus an envelope
 * sealed by a Sealer. The whole state is one JSON string, {"version":1,"records":[...]}, read
 * through Storage. Each change reads and validates it with records(), edits the array in memory,
 * then writes it all back with commit(), inside the object's monitor. The sealing associated data
 * is binding(), built from the metadata, so seal and open must receive the same string. The key
 * name is left out of it, so a rename does not need to reseal the envelope.
 */
package com.raldetec.herdrconnect;

import android.content.Context;
import android.content.SharedPreferences;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class KeychainStore {
    /**
     * commit treats a false return from write as a failed save.
     */
    interface Storage { String read(); boolean write(String state); }
    /**
     * The aad passed to open must match the string that seal received for the same envelope.
     */
    interface Sealer { CredentialStore.Credentials open(String aad, JSONObject envelope) throws Exception;
        JSONObject seal(String aad, String secret, byte[] key) throws Exception; }
    static final int MAX_KEYS = 64;
    private final Storage storage; private final Sealer sealer;

    KeychainStore(Context context) { this(context, "keychain", "herdr-connect-keychain-v1"); }
    /**
     * The preferences file and the cipher store share prefsName, the latter with a "-cipher"
     * suffix. write uses commit() rather than apply(), so its boolean reflects the synchronous
     * save result.
     */
    KeychainStore(Context context, String prefsName, String alias) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        CredentialStore cipher = new CredentialStore(context, prefsName + "-cipher", alias);
        storage = new Storage() { @Override public String read() { return prefs.getString("state", null); }
            @Override public boolean write(String state) { return prefs.edit().putString("state", state).commit(); } };
        sealer = new Sealer() { @Override public CredentialStore.Credentials open(String aad, JSONObject envelope) throws Exception { return cipher.open(aad, envelope); }
            @Override public JSONObject seal(String aad, String secret, byte[] key) throws Exception { return cipher.seal(aad, secret, key); } };
    }
    /**
     * Lets storage and sealing be supplied directly in place of SharedPreferences and
     * CredentialStore.
     */
    KeychainStore(Storage storage, Sealer sealer) { this.storage = storage; this.sealer = sealer; }

    /**
     * A missing state gives an empty list. Text over 12 MiB is refused before parsing. Any parse
     * or validation failure becomes one IOException, and nothing is written, so the stored text
     * stays as it was. The raw records are returned with their envelopes.
     */
    private JSONArray records() throws Exception {
        String raw = storage.read(); if (raw == null) return new JSONArray();
        if (raw.length() > 12 * 1024 * 1024) throw new IOException("키체인 저장 정보가 너무 큽니다. 원본을 보존했습니다.");
        try {
            JSONObject state = new JSONObject(raw); if (state.getInt("version") != 1) throw new JSONException("version");
            JSONArray records = state.getJSONArray("records"); if (records.length() > MAX_KEYS) throw new JSONException("count");
            Set<String> ids = new HashSet<>(); Set<String> fps = new HashSet<>();
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i); JSONObject item = metadata(record);
                // Ids and fingerprints must each be unique across all records.
                if (!ids.add(item.getString("id")) || !fps.add(item.getString("fingerprint"))) throw new JSONException("duplicate");
                JSONObject envelope = record.getJSONObject("envelope"); if (envelope.toString().length() > 192 * 1024) throw new JSONException("envelope");
            }
            return records;
        } catch (Exception e) { throw new IOException("키체인 저장 정보를 읽지 못했습니다. 원본은 변경하지 않았습니다."); }
    }

    /**
     * The given array replaces every stored record, so callers pass the complete edited list.
     */
    private void commit(JSONArray records) throws Exception {
        String state = new JSONObject().put("version", 1).put("records", records).toString();
        if (!storage.write(state)) throw new IOException("키체인을 저장하지 못했습니다. 기존 키는 변경하지 않았습니다.");
    }

    /**
     * Trims the value, then requires 1 to 100 characters with no code below 0x20 and no DEL; for
     * example "  work  " becomes "work".
     */
    static String name(String value) {
        if (value == null) throw new IllegalArgumentException("키 이름을 입력하세요.");
        String out = value.trim(); if (out.isEmpty() || out.length() > 100 || out.chars().anyMatch(c -> c < 0x20 || c == 0x7f))
            throw new IllegalArgumentException("키 이름은 제어 문자 없이 1~100자여야 합니다.");
        return out;
    }
    /**
     * Only the canonical lowercase UUID text passes. fromString also accepts uppercase or short
     * groups such as "1-1-1-1-1", but its toString output then differs from the input, so those
     * are rejected.
     */
    static String id(String value) {
        try { String out = java.util.UUID.fromString(value).toString(); if (!out.equals(value)) throw new IllegalArgumentException(); return out; }
        catch (Exception e) { throw new IllegalArgumentException("키 ID가 올바르지 않습니다."); }
    }
    /**
     * Rebuilds only the six public fields, dropping the envelope and any extra keys. The key text
     * and fingerprint are re-derived from the decoded blob, so stored strings must match that
     * derivation exactly.
     */
    static JSONObject metadata(JSONObject input) throws Exception {
        String id = id(input.getString("id")), keyName = name(input.getString("name"));
        String publicKey = input.getString("publicKey"), fingerprint = input.getString("fingerprint");
        if (publicKey.length() > 32 * 1024) throw new IOException("공개 키 정보가 너무 큽니다.");
        // With limit 3, a trailing comment gives three parts and is rejected, so only "type
        // base64" is accepted.
        String[] parts = publicKey.split(" ", 3);
        if (parts.length != 2 || !parts[0].matches("[A-Za-z0-9@._+-]{1,80}")) throw new IOException("공개 키 정보가 올바르지 않습니다.");
        byte[] blob = java.util.Base64.getDecoder().decode(parts[1]);
        // The round trip checks that the prefix equals the type inside the blob and that the
        // Base64 is canonical.
        if (!publicKey.equals(publicKey(blob)) || !fingerprint.equals(fingerprint(blob))) throw new IOException("공개 키 지문이 일치하지 않습니다.");
        Object encrypted = input.get("encrypted"), saved = input.get("hasSavedPassphrase");
        // Both flags must be real JSON booleans, and a saved passphrase is allowed only on an
        // encrypted key.
        if (!(encrypted instanceof Boolean) || !(saved instanceof Boolean) || (Boolean.FALSE.equals(encrypted) && Boolean.TRUE.equals(saved)))
            throw new IOException("키 암호 설정이 올바르지 않습니다.");
        return new JSONObject().put("id", id).put("name", keyName).put("publicKey", publicKey)
            .put("fingerprint", fingerprint).put("encrypted", encrypted).put("hasSavedPassphrase", saved);
    }
    /**
     * Fixed tag, id, public key, fingerprint and both flags, without the name. Any change to these
     * fields changes the aad.
     */
    static String binding(JSONObject input) throws Exception {
        JSONObject meta = metadata(input);
        return new JSONArray().put("herdr-keychain-v1").put(meta.getString("id")).put(meta.getString("publicKey"))
            .put(meta.getString("fingerprint")).put(meta.getBoolean("encrypted")).put(meta.getBoolean("hasSavedPassphrase")).toString();
    }
    /**
     * The blob starts with a 4-byte big-endian length followed by that many ASCII type bytes. For
     * "ssh-rsa", length is 7 and bytes 4 to 10 hold the type. The length must fit within the bytes
     * after the prefix.
     */
    private static String publicKey(byte[] blob) throws IOException {
        if (blob == null || blob.length < 5 || blob.length > 24 * 1024) throw new IOException("공개 키를 읽지 못했습니다.");
        int length = java.nio.ByteBuffer.wrap(blob).getInt();
        if (length < 1 || length > 80 || length > blob.length - 4) throw new IOException("공개 키 형식이 올바르지 않습니다.");
        String type = new String(blob, 4, length, StandardCharsets.US_ASCII);
        if (!type.matches("[A-Za-z0-9@._+-]{1,80}")) throw new IOException("공개 키 형식이 올바르지 않습니다.");
        return type + " " + java.util.Base64.getEncoder().encodeToString(blob);
    }
    private static String fingerprint(byte[] blob) throws Exception {
        return "SHA256:" + java.util.Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(blob));
    }
    /**
     * First loads the key without a passphrase only to learn whether it is encrypted, then adds it
     * to a throwaway JSch with the passphrase to get the public blob. The input-check
     * IllegalArgumentExceptions keep their messages, and every other failure becomes one generic
     * message. The finally block disposes the pair and clears the probe's identities.
     */
    static JSONObject inspect(byte[] key, String passphrase) throws Exception {
        if (key == null || key.length == 0 || key.length > KeyMaterial.LIMIT) throw new IllegalArgumentException("개인 키는 64 KiB 이하여야 합니다.");
        if (passphrase == null || passphrase.length() > 1024) throw new IllegalArgumentException("키 암호는 1024자 이하여야 합니다.");
        KeyPair pair = null; JSch probe = new JSch();
        try {
            pair = KeyPair.load(probe, key, null); boolean encrypted = pair.isEncrypted();
            KeyMaterial.addIdentity(probe, key, passphrase);
            byte[] blob = probe.getIdentityRepository().getIdentities().firstElement().getPublicKeyBlob();
            return new JSONObject().put("publicKey", publicKey(blob)).put("fingerprint", fingerprint(blob)).put("encrypted", encrypted);
        } catch (IllegalArgumentException e) { throw e; }
        catch (Exception e) { throw new IllegalArgumentException("개인 키를 읽지 못했습니다. 키 형식과 암호를 확인하세요."); }
        finally { if (pair != null) pair.dispose(); try { probe.removeAllIdentity(); } catch (Exception ignored) {} }
    }

    /**
     * Passes each record through metadata, so envelopes are never returned.
     */
    synchronized JSONArray list() throws Exception { JSONArray out = new JSONArray(), records = records();
        for (int i = 0; i < records.length(); i++) out.put(metadata(records.getJSONObject(i))); return out; }

    /**
     * The name is checked and the store read before the key is parsed.
     */
    synchronized JSONObject importKey(String keyName, byte[] key, String passphrase, boolean remember) throws Exception {
        String cleanName = name(keyName); JSONArray records = records(); JSONObject material = inspect(key, passphrase);
        for (int i = 0; i < records.length(); i++) {
            JSONObject existing = records.getJSONObject(i);
            // A key whose fingerprint is already stored returns that record, marked duplicate,
            // without writing. The new name is ignored. Because this check comes before the
            // MAX_KEYS limit, re-importing into a full keychain still succeeds.
            if (existing.getString("fingerprint").equals(material.getString("fingerprint")))
                return metadata(existing).put("duplicate", true);
        }
        if (records.length() >= MAX_KEYS) throw new IOException("키는 최대 " + MAX_KEYS + "개까지 저장할 수 있습니다.");
        // remember has effect only for encrypted keys; otherwise the envelope stores an empty
        // secret.
        boolean savedPassphrase = remember && material.getBoolean("encrypted");
        JSONObject record = material.put("id", java.util.UUID.randomUUID().toString()).put("name", cleanName)
            .put("hasSavedPassphrase", savedPassphrase);
        // The binding is computed before the envelope is added; metadata ignores the envelope
        // anyway.
        record.put("envelope", sealer.seal(binding(record), savedPassphrase ? passphrase : "", key));
        records.put(record); commit(records); return metadata(record).put("duplicate", false);
    }

    /**
     * Either noPassphrase with an empty string, or a passphrase of 8 to 1024 characters. An empty
     * passphrase without the flag fails the length check.
     */
    static byte[] generateMaterial(String passphrase, boolean noPassphrase) throws Exception {
        if (passphrase == null || passphrase.length() > 1024 || (noPassphrase && !passphrase.isEmpty())
                || (!noPassphrase && passphrase.length() < 8)) throw new IllegalArgumentException("암호는 8~1024자입니다. 암호 없이 생성하려면 해당 옵션을 명시하고 암호 칸을 비우세요.");
        KeyPair pair = null; WipingOutput output = new WipingOutput(); byte[] passwordBytes = passphrase.getBytes(StandardCharsets.UTF_8);
        try { pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 3072);
            pair.writeOpenSSHv1PrivateKey(output, noPassphrase ? null : passwordBytes, "aes256-ctr", 16);
            // toByteArray returns a copy, so the result survives the wipe in finally.
            return output.toByteArray();
        } finally { if (pair != null) pair.dispose(); Arrays.fill(passwordBytes, (byte) 0); output.wipe(); }
    }

    /**
     * Validating the name and the store first avoids generating a 3072-bit RSA key that could not
     * be saved. The nested synchronized importKey re-enters the same monitor. The generated bytes
     * are zeroed whatever importKey does.
     */
    synchronized JSONObject generate(String keyName, String passphrase, boolean noPassphrase, boolean remember) throws Exception {
        name(keyName); records();
        byte[] key = generateMaterial(passphrase, noPassphrase);
        try { return importKey(keyName, key, passphrase, remember); }
        finally { Arrays.fill(key, (byte) 0); }
    }

    /**
     * Returns the record object inside the array, so edits to it are persisted by a later commit
     * of that array.
     */
    private JSONObject find(JSONArray records, String value) throws Exception {
        String id = id(value);
        for (int i = 0; i < records.length(); i++) if (records.getJSONObject(i).getString("id").equals(id)) return records.getJSONObject(i);
        throw new IOException("키체인에서 키를 찾을 수 없습니다. 다시 선택하세요.");
    }

    /**
     * Renaming keeps the envelope valid because the name is not part of the binding.
     */
    synchronized JSONObject rename(String value, String nextName) throws Exception {
        JSONArray records = records(); JSONObject record = find(records, value);
        record.put("name", name(nextName)); commit(records); return metadata(record);
    }

    /**
     * Zeroes the whole internal buffer, including capacity beyond the written count.
     */
    private static final class WipingOutput extends ByteArrayOutputStream {
        void wipe() { Arrays.fill(buf, (byte) 0); reset(); }
    }

    /**
     * Existence is checked before the server scan, so an unknown id reports "not found" first. A
     * key referenced by any server's keyId cannot be removed.
     */
    synchronized void remove(String value, JSONArray servers) throws Exception {
        String id = id(value); JSONArray records = records(); find(records, id);
        for (int i = 0; i < servers.length(); i++)
            if (id.equals(servers.getJSONObject(i).optString("keyId")))
                throw new IOException("이 키를 사용하는 서버가 있습니다. 서버 설정에서 키를 먼저 변경하세요."); 
        JSONArray next = new JSONArray();
        for (int i = 0; i < records.length(); i++) if (!records.getJSONObject(i).getString("id").equals(id)) next.put(records.getJSONObject(i));
        commit(next);
    }

    /**
     * An empty override uses the saved secret, and a non-empty one replaces it. The decrypted key
     * is parsed again and its fingerprint compared to the record. On any failure its bytes are
     * zeroed; on success the caller owns the array.
     */
    synchronized CredentialStore.Credentials load(String value, String override) throws Exception {
        if (override == null || override.length() > 1024) throw new IllegalArgumentException("키 암호는 1024자 이하여야 합니다.");
        JSONObject record = find(records(), value);
        CredentialStore.Credentials sealed = sealer.open(binding(record), record.getJSONObject("envelope"));
        if (sealed == null || sealed.privateKey == null) throw new IOException("저장된 개인 키를 읽지 못했습니다. 다시 등록하세요.");
        String passphrase = override.isEmpty() ? sealed.secret : override;
        try { JSONObject material = inspect(sealed.privateKey, passphrase);
            if (!material.getString("fingerprint").equals(record.getString("fingerprint")))
                throw new IOException("저장된 개인 키 지문이 일치하지 않습니다.");
            return new CredentialStore.Credentials(passphrase, sealed.privateKey);
        } catch (Exception e) { Arrays.fill(sealed.privateKey, (byte) 0); throw e; }
    }

    /**
     * Returns the stored private key as text without checking any passphrase, then zeroes the
     * decrypted bytes.
     */
    synchronized String revealPrivate(String value) throws Exception {
        JSONObject record = find(records(), value);
        CredentialStore.Credentials sealed = sealer.open(binding(record), record.getJSONObject("envelope"));
        if (sealed == null || sealed.privateKey == null) throw new IOException("저장된 개인 키를 읽지 못했습니다.");
        try { return new String(sealed.privateKey, StandardCharsets.UTF_8); }
        finally { Arrays.fill(sealed.privateKey, (byte) 0); }
    }
}
