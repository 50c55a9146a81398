/*
 * Copies a fixed set of probe fields from a source JSON object into a new one, checking each field
 * first. Four strings are checked against allowlists, a terminal token against a character
 * pattern, seven whole numbers against a bounded range, and six values must be booleans. Any
 * missing or invalid field throws JSONException, so callers get every field or nothing. Keys
 * outside these lists are never copied.
 */
package com.raldetec.herdrconnect;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Validates and projects IME probe fields to a complete allowlisted trace object. */
final class ImeTrace {
    private static final Set<String> EVENTS = Set.of("keydown", "keyup", "beforeinput",
            "input", "compositionstart", "compositionupdate", "compositionend",
            "paste", "blur", "focus", "output");
    private static final Set<String> INPUTS = Set.of("insertText",
            "insertCompositionText", "insertFromComposition",
            "insertReplacementText", "insertFromPaste", "insertLineBreak",
            "insertParagraph", "deleteContentBackward", "deleteContentForward",
            "deleteCompositionText", "deleteByComposition", "historyUndo",
            "historyRedo", "Other");

    static JSONObject normalize(JSONObject source) throws JSONException {
        JSONObject safe = new JSONObject();
        choice(source, safe, "eventType", EVENTS);
        choice(source, safe, "phase", Set.of("capture", "bubble", "after", "output"));
        choice(source, safe, "keyClass", Set.of("229", "Backspace", "Space", "Enter",
                "Modifier", "Other"));
        choice(source, safe, "inputType", INPUTS);
        String terminal = source.getString("terminal");
        // The whole token must be 1 to 64 ASCII letters, digits or hyphens, so an empty token or
        // one containing spaces fails.
        if (!terminal.matches("[A-Za-z0-9-]{1,64}")) throw new JSONException("Invalid terminal token");
        safe.put("terminal", terminal);
        for (String key : List.of("sequence", "elapsed", "valueLength", "dataLength",
                "selectionStart", "selectionEnd", "hardwareBaselineLength")) {
            Object raw = source.get(key);
            if (!(raw instanceof Number number)) throw new JSONException("Invalid numeric metadata");
            double value = number.doubleValue();
            // Accepts integral values from 0 to 3,600,000 inclusive; for example 42.0 is stored as
            // 42, while 42.5, -1 or NaN throw.
            if (!Double.isFinite(value) || value < 0 || value > 3_600_000
                    || value != Math.floor(value)) throw new JSONException("Invalid numeric metadata");
            safe.put(key, (long) value);
        }
        for (String key : List.of("isComposing", "composed", "defaultPrevented",
                "adapterComposing", "adapterEnding", "adapterPending")) {
            Object value = source.get(key);
            // Only real JSON booleans pass, so the string true is rejected.
            if (!(value instanceof Boolean)) throw new JSONException("Invalid boolean metadata");
            safe.put(key, value);
        }
        return safe;
    }

    /**
     * Copies one string field only if it is an exact, case-sensitive member of the allowed set.
     */
    private static void choice(JSONObject source, JSONObject target, String key,
            Set<String> allowed) throws JSONException {
        String value = source.getString(key);
        if (!allowed.contains(value)) throw new JSONException("Invalid identifier");
        target.put(key, value);
    }
}
