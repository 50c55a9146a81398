/*
 * Holds a fixed set of built-in terminal color palettes, built once in the static initializer and
 * read-only afterwards. Each add call expands one palette into five named colors plus sixteen ANSI
 * colors and records its display label under the same id. list() returns the ids and labels as a
 * JSON array in the order they were added. get() turns one palette into a JSON object of
 * color-name to hex-string pairs, so callers are expected to list first and then fetch by a
 * returned id.
 */
package com.raldetec.herdrconnect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TerminalThemes {
    /**
     * Fixes the order and count of the sixteen ANSI slots: the i-th hex value in a palette string
     * lands under ANSI[i], so position 0 is black and position 8 is brightBlack.
     */
    private static final String[] ANSI = {
            "black", "red", "green", "yellow", "blue", "magenta", "cyan", "white",
            "brightBlack", "brightRed", "brightGreen", "brightYellow",
            "brightBlue", "brightMagenta", "brightCyan", "brightWhite"
    };

    /**
     * Maps palette id to display label; insertion order decides the order list() reports.
     */
    private static final Map<String, String> LABELS;
    /**
     * Maps palette id to its 21-entry color map (five named colors plus the ANSI slots).
     */
    private static final Map<String, Map<String, String>> PALETTES;

    static {
        Map<String, String> labels = new LinkedHashMap<>();
        Map<String, Map<String, String>> palettes = new LinkedHashMap<>();
        // Arguments after id and label are background, foreground, cursor, selection, then all
        // sixteen ANSI colors in one space-separated string.
        add(labels, palettes, "current", "Herdr Dark", "#10141c", "#ffffff",
                "#ffffff", "#ffffff4d", "#2e3436 #cc0000 #4e9a06 #c4a000 "
                        + "#3465a4 #75507b #06989a #d3d7cf #555753 #ef2929 "
                        + "#8ae234 #fce94f #729fcf #ad7fa8 #34e2e2 #eeeeec");
        add(labels, palettes, "dracula", "Dracula", "#282a36", "#f8f8f2",
                "#f8f8f2", "#44475a", "#000000 #ff5555 #50fa7b #f1fa8c #bd93f9 "
                        + "#ff79c6 #8be9fd #bfbfbf #4d4d4d #ff6e67 #5af78e #f4f99d "
                        + "#caa9fa #ff92d0 #9aedfe #e6e6e6");
        add(labels, palettes, "nord", "Nord", "#2e3440", "#d8dee9", "#d8dee9",
                "#434c5e", "#3b4252 #bf616a #a3be8c #ebcb8b #81a1c1 #b48ead "
                        + "#88c0d0 #e5e9f0 #4c566a #bf616a #a3be8c #ebcb8b "
                        + "#81a1c1 #b48ead #8fbcbb #eceff4");
        add(labels, palettes, "one-dark", "One Dark", "#282c34", "#abb2bf",
                "#528bff", "#3e4451", "#282c34 #e06c75 #98c379 #e5c07b #61afef "
                        + "#c678dd #56b6c2 #abb2bf #5c6370 #e06c75 #98c379 #e5c07b "
                        + "#61afef #c678dd #56b6c2 #ffffff");
        add(labels, palettes, "solarized-dark", "Solarized Dark", "#002b36",
                "#839496", "#93a1a1", "#073642", "#073642 #dc322f #859900 #b58900 "
                        + "#268bd2 #d33682 #2aa198 #eee8d5 #002b36 #cb4b16 #586e75 "
                        + "#657b83 #839496 #6c71c4 #93a1a1 #fdf6e3");
        add(labels, palettes, "github-light", "GitHub Light · 흰색", "#ffffff",
                "#1f2328", "#0969da", "#0969da33", "#24292f #cf222e #116329 "
                        + "#4d2d00 #0969da #8250df #1b7c83 #6e7781 #57606a #a40e26 "
                        + "#1a7f37 #633c01 #218bff #a475f9 #3192aa #8c959f");
        add(labels, palettes, "solarized-light", "Solarized Light", "#fdf6e3",
                "#657b83", "#586e75", "#eee8d5", "#eee8d5 #dc322f #859900 #b58900 "
                        + "#268bd2 #d33682 #2aa198 #073642 #fdf6e3 #cb4b16 #93a1a1 "
                        + "#839496 #657b83 #6c71c4 #586e75 #002b36");
        add(labels, palettes, "one-light", "One Light", "#fafafa", "#383a42",
                "#4078f2", "#383a4233", "#383a42 #e45649 #50a14f #986801 #4078f2 "
                        + "#a626a4 #0184bc #696c77 #a0a1a7 #e45649 #50a14f #986801 "
                        + "#4078f2 #a626a4 #0184bc #383a42");
        add(labels, palettes, "tokyo-night", "Tokyo Night", "#1a1b26", "#c0caf5",
                "#c0caf5", "#283457", "#15161e #f7768e #9ece6a #e0af68 #7aa2f7 "
                        + "#bb9af7 #7dcfff #a9b1d6 #414868 #f7768e #9ece6a #e0af68 "
                        + "#7aa2f7 #bb9af7 #7dcfff #c0caf5");
        add(labels, palettes, "gruvbox-dark", "Gruvbox Dark", "#282828",
                "#ebdbb2", "#ebdbb2", "#504945", "#282828 #cc241d #98971a #d79921 "
                        + "#458588 #b16286 #689d6a #a89984 #928374 #fb4934 #b8bb26 "
                        + "#fabd2f #83a598 #d3869b #8ec07c #ebdbb2");
        // Wrapped only after every add has run, so later code cannot change the tables.
        LABELS = Collections.unmodifiableMap(labels);
        PALETTES = Collections.unmodifiableMap(palettes);
    }

    /**
     * Both map arguments are the builder maps from the static block; it is called only there,
     * before they are wrapped.
     */
    private static void add(Map<String, String> labels,
                            Map<String, Map<String, String>> palettes,
                            String id, String label, String background,
                            String foreground, String cursor,
                            String selection, String ansi) {
        // Splits on single spaces, so a doubled space would yield an empty entry and a count other
        // than sixteen.
        String[] colors = ansi.split(" ");
        // Because this runs during class initialization, a malformed built-in palette stops the
        // class from loading at all rather than failing on a later lookup.
        if (colors.length != ANSI.length) throw new IllegalStateException("Invalid built-in terminal palette");
        Map<String, String> values = new LinkedHashMap<>();
        values.put("background", background);
        values.put("foreground", foreground);
        values.put("cursor", cursor);
        // The cursor accent reuses the background color rather than taking its own argument.
        values.put("cursorAccent", background);
        values.put("selectionBackground", selection);
        for (int i = 0; i < ANSI.length; i++) values.put(ANSI[i], colors[i]);
        labels.put(id, label);
        palettes.put(id, Collections.unmodifiableMap(values));
    }

    static JSONArray list() throws JSONException {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, String> entry : LABELS.entrySet()) {
            result.put(new JSONObject()
                    .put("id", entry.getKey())
                    .put("label", entry.getValue()));
        }
        return result;
    }

    /**
     * An unknown id, including null, throws IllegalArgumentException instead of returning an empty
     * object.
     */
    static JSONObject get(String id) throws JSONException {
        Map<String, String> palette = PALETTES.get(id);
        if (palette == null) throw new IllegalArgumentException("지원하지 않는 터미널 테마입니다.");
        JSONObject result = new JSONObject();
        for (Map.Entry<String, String> entry : palette.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
