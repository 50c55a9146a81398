/*
 * Keeps one login secret and optional private-key bytes per saved profile in a private
 * SharedPreferences file, encrypted with AES-GCM under an AndroidKeyStore key. identity turns a
 * profile's connection fields into a binding string that is stored in the envelope and fed to GCM
 * as additional authenticated data. save seals under that binding and writes the envelope under
 * the profile id. load recomputes the binding, so a profile whose fields changed opens as null.
 * Only encryption may create the keystore key; decrypting without one fails.
 */
package com.raldetec.herdrconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CredentialStore {
    /**
     * Static rather than per-instance, because the synchronized methods lock only their own
     * instance, while the keystore entry can be reached from several instances.
     */
    private static final Object KEY_LOCK = new Object();
    private final SharedPreferences prefs;
    private final String alias;

    /**
     * privateKey is null when the credentials were sealed without key bytes.
     */
    static final class Credentials {
        final String secret;
        final byte[] privateKey;

        Credentials(String secret, byte[] privateKey) {
            this.secret = secret;
            this.privateKey = privateKey;
        }
    }

    CredentialStore(Context context) {
        this(context, "encrypted_credentials", "herdr-connect-credentials-v1");
    }

    CredentialStore(Context context, String name, String keyAlias) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        alias = keyAlias;
    }

    /**
     * With an empty or absent keyId the result looks like
     * ["herdr-credential-v1","id","host",22,"user","mode"]. A non-empty keyId switches the tag to
     * v2 and appends the keyId, so adding a key changes the binding. A missing id, host, port,
     * username or authMode throws JSONException.
     */
    private static String identity(JSONObject profile) throws JSONException {
        String keyId = profile.optString("keyId");
        JSONArray payload = new JSONArray()
            .put(keyId.isEmpty() ? "herdr-credential-v1" : "herdr-credential-v2")
            .put(profile.getString("id"))
            .put(profile.getString("host"))
            .put(profile.getInt("port"))
            .put(profile.getString("username"))
            .put(profile.getString("authMode"));
        if (!keyId.isEmpty()) payload.put(keyId);
        return payload.toString();
    }

    /**
     * Any exception gives false, so two profiles that both lack a required field never match.
     */
    static boolean sameIdentity(JSONObject left, JSONObject right) {
        try {
            return identity(left).equals(identity(right));
        } catch (Exception ignored) {
            return false;
        }
    }

    private SecretKey key(boolean create) throws Exception {
        // Serialize lookup and creation so parallel callers share one AndroidKeyStore key.
        synchronized (KEY_LOCK) {
            KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
            keys.load(null);
            Key value = keys.getKey(alias, null);
            // An existing key is returned whatever create is.
            if (value instanceof SecretKey) return (SecretKey) value;
            // open passes false, since a freshly generated key could never decrypt data sealed
            // under the lost one.
            if (!create) throw new IOException("저장된 로그인 정보를 복호화할 수 없습니다. 다시 로그인하세요.");
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
            return generator.generateKey();
        }
    }

    /**
     * Returns false for a missing entry, unparseable JSON, another version or a binding mismatch.
     * It never decrypts, so a lost keystore key still reports true.
     */
    synchronized boolean has(JSONObject profile) {
        try {
            String saved = prefs.getString(profile.getString("id"), null);
            if (saved == null) return false;
            JSONObject envelope = new JSONObject(saved);
            return envelope.getInt("version") == 1
                && identity(profile).equals(envelope.getString("binding"));
        } catch (Exception ignored) {
            return false;
        }
    }

    synchronized void save(JSONObject profile, String secret, byte[] key) throws Exception {
        JSONObject envelope = seal(identity(profile), secret, key);
        // commit writes synchronously and returns false on failure, which becomes an IOException.
        if (!prefs.edit().putString(profile.getString("id"), envelope.toString()).commit()) {
            throw new IOException("로그인 정보를 저장하지 못했습니다.");
        }
    }

    synchronized Credentials load(JSONObject profile) throws Exception {
        String saved = prefs.getString(profile.getString("id"), null);
        // Yields null both when nothing is stored and when open rejects the version or binding.
        return saved == null ? null : open(identity(profile), new JSONObject(saved));
    }

    synchronized JSONObject seal(String binding, String secret, byte[] key) throws Exception {
        // Bounds are 65536 chars of binding, 1024 chars of secret and KeyMaterial.LIMIT key bytes.
        // A null key is allowed and stored as JSON null.
        if (binding == null || binding.length() > 65536 || secret == null
            || secret.length() > 1024 || key != null && key.length > KeyMaterial.LIMIT) {
            throw new IOException("저장할 키 정보가 올바르지 않습니다.");
        }
        JSONObject payload = new JSONObject()
            .put("secret", secret)
            .put("privateKey", key == null ? JSONObject.NULL
                : Base64.getEncoder().encodeToString(key));
        byte[] plaintext = payload.toString().getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            // Bind ciphertext to this exact saved connection/account relationship.
            cipher.updateAAD(binding.getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = cipher.doFinal(plaintext);
            byte[] iv = cipher.getIV();
            return new JSONObject()
                .put("version", 1)
                .put("binding", binding)
                .put("iv", Base64.getEncoder().encodeToString(iv))
                .put("ciphertext", Base64.getEncoder().encodeToString(encrypted));
        } finally {
            // Runs even when encryption throws, so the plaintext bytes are cleared on every path.
            Arrays.fill(plaintext, (byte) 0);
        }
    }

    synchronized Credentials open(String binding, JSONObject envelope) throws Exception {
        if (envelope.getInt("version") != 1
            || !binding.equals(envelope.getString("binding"))) return null;
        byte[] iv = Base64.getDecoder().decode(envelope.getString("iv"));
        byte[] encrypted = Base64.getDecoder().decode(envelope.getString("ciphertext"));
        // A 12-byte IV is the length GCM generates here. The ciphertext cap bounds the decryption
        // work done on stored input.
        if (iv.length != 12 || encrypted.length > 131072) {
            throw new IOException("저장된 로그인 정보가 올바르지 않습니다. 다시 입력하세요.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag is 128 bits. doFinal throws when the IV, the ciphertext or the binding differs
        // from what was sealed.
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, iv));
        cipher.updateAAD(binding.getBytes(StandardCharsets.UTF_8));
        byte[] plaintext = cipher.doFinal(encrypted);
        try {
            JSONObject payload = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
            return new Credentials(
                payload.getString("secret"),
                payload.isNull("privateKey") ? null
                    : Base64.getDecoder().decode(payload.getString("privateKey")));
        } finally {
            Arrays.fill(plaintext, (byte) 0);
        }
    }

    synchronized void remove(String id) throws Exception {
        // Throws IllegalArgumentException for an id that is not a UUID, before any entry is
        // removed.
        UUID.fromString(id);
        if (!prefs.edit().remove(id).commit()) {
            throw new IOException("저장된 로그인 정보를 삭제하지 못했습니다.");
        }
    }
}
