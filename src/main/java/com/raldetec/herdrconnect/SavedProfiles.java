/*
 * Validates saved SSH server profiles stored as JSON, and rebuilds the profile list when a profile
 * is added, replaced or removed. Both list operations re-normalize every entry they keep, so one
 * malformed stored entry makes the whole call throw IllegalArgumentException.
 */
package com.raldetec.herdrconnect;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SavedProfiles {
    /**
     * Copies only the known keys into a new object. A blank id gets a random UUID, and a blank
     * name falls back to the host. Missing port, startMode, authMode and remoteShell default to
     * 22, herdr, password and auto.
     */
    static JSONObject normalize(JSONObject input) throws JSONException {
        String id = input.optString("id").trim();
        if (id.isEmpty()) id = UUID.randomUUID().toString();
        else {
            try { UUID.fromString(id); } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("저장된 서버 ID가 올바르지 않습니다.");
            }
        }
        String host = field(input, "host", 255, true);
        String username = field(input, "username", 255, true);
        String name = field(input, "name", 100, false);
        int port = input.optInt("port", 22);
        if (port < 1 || port > 65535) throw new IllegalArgumentException("SSH 포트가 올바르지 않습니다.");
        String start = input.optString("startMode", "herdr");
        String auth = input.optString("authMode", "password");
        String remoteShell = input.optString("remoteShell", "auto");
        if (!Arrays.asList("auto", "posix", "windows").contains(remoteShell)) {
            throw new IllegalArgumentException("원격 셸 종류가 올바르지 않습니다.");
        }
        if (!Arrays.asList("herdr", "shell").contains(start) || !Arrays.asList("password", "key").contains(auth)) {
            throw new IllegalArgumentException("서버 시작/인증 방식이 올바르지 않습니다.");
        }
        JSONObject out = new JSONObject()
                .put("id", id).put("name", name.isEmpty() ? host : name)
                .put("host", host).put("port", port).put("username", username)
                .put("startMode", start).put("authMode", auth).put("remoteShell", remoteShell);
        String keyId = input.optString("keyId").trim();
        if (auth.equals("key") && !keyId.isEmpty()) {
            // keyId is kept only with key auth. Besides the parse check, this round-trip rejects
            // text that is not in canonical form, so an uppercase UUID fails here.
            if (!UUID.fromString(keyId).toString().equals(keyId)) {
                throw new IllegalArgumentException("키체인 ID가 올바르지 않습니다.");
            }
            out.put("keyId", keyId);
        }
        return out;
    }

    /**
     * Trims the value, then rejects it if it is too long, blank when required, or holds an ASCII
     * control character or DEL. A missing key reads as empty.
     */
    private static String field(JSONObject input, String name, int max, boolean required) {
        String value = input.optString(name).trim();
        if (value.length() > max || required && value.isEmpty() ||
                value.chars().anyMatch(ch -> ch < 32 || ch == 127)) {
            throw new IllegalArgumentException("서버 " + name + " 값을 확인하세요.");
        }
        return value;
    }

    /**
     * Keeps the original order and replaces each entry with a matching id in place, or appends the
     * profile if none matches. A profile with a blank id always gets a new UUID, so it is always
     * appended.
     */
    static JSONArray put(JSONArray input, JSONObject profile) throws JSONException {
        JSONObject safe = normalize(profile);
        JSONArray output = new JSONArray();
        boolean replaced = false;
        for (int index = 0; index < input.length(); index++) {
            JSONObject existing = input.getJSONObject(index);
            if (existing.optString("id").equals(safe.getString("id"))) {
                output.put(safe);
                replaced = true;
            } else output.put(normalize(existing));
        }
        if (!replaced) {
            // The 64-entry cap applies only to additions, not to replacements.
            if (output.length() >= 64) {
                throw new IllegalArgumentException("서버는 최대 64개까지 저장할 수 있습니다.");
            }
            output.put(safe);
        }
        return output;
    }

    static JSONArray remove(JSONArray input, String id) throws JSONException {
        // Checks the id format first, so a malformed id throws instead of matching nothing.
        UUID.fromString(id);
        JSONArray output = new JSONArray();
        for (int index = 0; index < input.length(); index++) {
            JSONObject profile = input.getJSONObject(index);
            if (!profile.optString("id").equals(id)) output.put(normalize(profile));
        }
        return output;
    }
}
