/*
 * Holds the fixed catalogue of terminal tool IDs and their labels as JSON. list() reports every
 * pair in insertion order, and normalize() checks a caller's selection against the catalogue,
 * rejecting unknown entries and dropping repeats.
 */
package com.raldetec.herdrconnect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Terminal tool IDs and their Korean toggle labels. */
final class TerminalTools {
    /**
     * Insertion-ordered and unmodifiable, so list() keeps the order of the puts below, and its
     * size of 11 caps how long a selection may be.
     */
    private static final Map<String, String> TOOLS;
    static {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("upload", "파일 업로드");
        values.put("paste", "이미지 붙여넣기");
        values.put("download", "파일 다운로드");
        values.put("sftp", "SFTP 파일 탐색");
        values.put("media", "이미지 뷰어");
        values.put("font", "글자 크기");
        values.put("theme", "터미널 테마");
        values.put("shortcuts", "단축키 표시");
        values.put("editShortcuts", "단축키 편집");
        values.put("keyboard", "키보드");
        values.put("shortcutHelp", "단축키 도움말");
        TOOLS = Collections.unmodifiableMap(values);
    }
    static JSONArray list() throws JSONException {
        JSONArray result = new JSONArray();
        for (Map.Entry<String,String> entry : TOOLS.entrySet())
            result.put(new JSONObject().put("id", entry.getKey()).put("label", entry.getValue()));
        return result;
    }
    static JSONArray defaults() { return new JSONArray().put("keyboard").put("upload").put("paste"); }
    static JSONArray normalize(JSONArray input) throws JSONException {
        // The length limit applies to the raw input before repeats are removed, so 12 entries are
        // rejected even if they name only three distinct tools. An empty array passes and yields
        // an empty result.
        if (input == null || input.length() > TOOLS.size())
            throw new IllegalArgumentException("고정 도구 개수를 확인하세요.");
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < input.length(); i++) {
            Object item = input.get(i);
            // Items that are not strings, such as numbers, fail here as well.
            if (!(item instanceof String) || !TOOLS.containsKey(item))
                throw new IllegalArgumentException("지원하지 않는 터미널 도구입니다.");
            // The ordered set keeps first occurrences, so ["paste","upload","paste"] becomes
            // ["paste","upload"].
            seen.add((String) item);
        }
        JSONArray result = new JSONArray();
        for (String id : seen) result.put(id);
        return result;
    }
}
