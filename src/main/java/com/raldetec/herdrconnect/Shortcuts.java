package com.raldetec.herdrconnect;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Shortcuts {
    static JSONArray help() throws JSONException {
        String[][] rows = new String[][] {
            { "Ctrl+A … Ctrl+Z", "영문자와 Ctrl을 동시에 누르는 제어 키입니다. 예: Ctrl+C, Ctrl+L" },
            { "Shift+A … Shift+Z", "대문자를 전송합니다. 예: Shift+X" },
            { "Shift+Tab / Ctrl+Space", "역방향 Tab / Ctrl+Space 제어 키를 전송합니다." },
            { "Shift+Up/Down/Left/Right (↑ ↓ ← →)", "Shift와 방향 키를 함께 전송합니다. 터미널 본문의 명확한 표기도 탭할 수 있습니다." },
            { "Esc, Tab, Enter, Backspace, Delete", "이름으로 입력합니다. Enter는 실제 줄바꿈/실행 키입니다." },
            { "Up, Down, Left, Right", "방향 키입니다." },
            { "Home, End, PageUp, PageDown, Space", "이동 키 또는 공백입니다." },
            { "Ctrl+B,x", "+는 동시 조합, 쉼표는 차례로 전송입니다. Ctrl+B 다음 x를 전송합니다." },
            { "Text:원하는 내용", "쉼표도 포함한 일반 텍스트를 그대로 전송하며 Enter를 자동 추가하지 않습니다." },
            { "현재 지원 범위", "Alt, Cmd/Meta, Ctrl+Shift 조합과 기능 키(F1 등)는 현재 지원하지 않습니다." }
        };
        JSONArray result = new JSONArray();
        for (String[] row : rows) {
            result.put(new JSONObject().put("keys", row[0]).put("description", row[1]));
        }
        return result;
    }

    static JSONArray defaults() throws JSONException {
        String[][] rows = new String[][] {
            { "Ctrl-B·X", "Ctrl+B,x" }, { "Esc", "Esc" }, { "Tab", "Tab" },
            { "⇤", "Shift+Tab" }, { "Ctrl-C", "Ctrl+C" }, { "↑", "Up" },
            { "↓", "Down" }, { "←", "Left" }, { "→", "Right" }
        };
        JSONArray result = new JSONArray();
        for (String[] row : rows) {
            result.put(new JSONObject().put("label", row[0]).put("sequence", row[1]));
        }
        return result;
    }

    static JSONArray normalize(JSONArray input) throws JSONException {
        if (input == null || input.length() > 32) {
            throw new IllegalArgumentException("단축키는 최대 32개까지 저장할 수 있습니다.");
        }
        JSONArray result = new JSONArray();
        for (int index = 0; index < input.length(); index++) {
            JSONObject item = input.getJSONObject(index);
            String label = item.optString("label").trim();
            String sequence = item.optString("sequence").trim();
            if (label.isEmpty() || label.length() > 32 ||
                    label.chars().anyMatch(value -> value < 32 || value == 127)) {
                throw new IllegalArgumentException("단축키 이름은 제어 문자 없이 1~32자로 입력하세요.");
            }
            encode(sequence);
            result.put(new JSONObject().put("label", label).put("sequence", sequence));
        }
        return result;
    }

    static JSONArray forClient(JSONArray input) throws JSONException {
        JSONArray result = normalize(input);
        for (int index = 0; index < result.length(); index++) {
            JSONObject item = result.getJSONObject(index);
            item.put("encoded", encode(item.getString("sequence")));
        }
        return result;
    }

    // Turns a comma-separated key sequence into the bytes a terminal would receive
    static String encode(String sequence) {
        if (sequence == null || sequence.isEmpty() || sequence.length() > 256 ||
                sequence.chars().anyMatch(value -> value < 32 || value == 127)) {
            throw new IllegalArgumentException("키 순서는 제어 문자 없이 1~256자로 입력하세요.");
        }
        if (sequence.startsWith("Text:")) return sequence.substring(5);
        StringBuilder result = new StringBuilder();
        for (String rawPart : sequence.split(",", -1)) {
            String part = rawPart.trim();
            String key = part.toLowerCase(Locale.ROOT);
            switch (key) {
                case "ctrl+space": result.append('\u0000'); continue;
                case "shift+tab": result.append("\u001b[Z"); continue;
                case "shift+up": case "shift+↑": result.append("\u001b[1;2A"); continue;
                case "shift+down": case "shift+↓": result.append("\u001b[1;2B"); continue;
                case "shift+right": case "shift+→": result.append("\u001b[1;2C"); continue;
                case "shift+left": case "shift+←": result.append("\u001b[1;2D"); continue;
                case "esc": case "escape": result.append('\u001b'); continue;
                case "tab": result.append('\t'); continue;
                case "enter": result.append('\r'); continue;
                case "backspace": result.append('\u007f'); continue;
                case "delete": result.append("\u001b[3~"); continue;
                case "space": result.append(' '); continue;
                case "up": result.append("\u001b[A"); continue;
                case "down": result.append("\u001b[B"); continue;
                case "right": result.append("\u001b[C"); continue;
                case "left": result.append("\u001b[D"); continue;
                case "home": result.append("\u001b[H"); continue;
                case "end": result.append("\u001b[F"); continue;
                case "pageup": result.append("\u001b[5~"); continue;
                case "pagedown": result.append("\u001b[6~"); continue;
                default: break;
            }
            if (key.matches("ctrl\\+[a-z]")) result.append((char) (key.charAt(5) - 'a' + 1));
            else if (key.matches("shift\\+[a-z]")) result.append(Character.toUpperCase(key.charAt(6)));
            else if (part.length() == 1) result.append(key);
            else throw new IllegalArgumentException("지원하지 않는 키: " + part + " · 예: Ctrl+B,x / Shift+Tab / Up / Text:텍스트");
        }
        return result.toString();
    }
}
