/*
 * Builds the text sent to a remote shell: herdr launch snippets for POSIX shells and PowerShell,
 * single-quoted herdr command lines, and bracketed-paste payloads of JSON-quoted file references.
 * It also checks the shell kind, file names and file sizes. detectedShell yields the posix,
 * windows or unknown value that startup branches on.
 */
package com.raldetec.herdrconnect;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

final class ShellRules {
    static final long MAX_FILE = 100L * 1024L * 1024L;
    /**
     * Sets HERDR_BIN from PATH, then from two fixed install paths, and otherwise prints to stderr
     * and exits with 127. The trailing "; " lets a command follow directly.
     */
    static final String HERDR =
            "if command -v herdr >/dev/null 2>&1; then HERDR_BIN=$(command -v herdr); "
            + "elif [ -x \"$HOME/.local/bin/herdr\" ]; then HERDR_BIN=\"$HOME/.local/bin/herdr\"; "
            + "elif [ -x /opt/homebrew/bin/herdr ]; then HERDR_BIN=/opt/homebrew/bin/herdr; "
            + "else printf '%s\\n' 'Herdr executable not found' >&2; exit 127; fi; ";
    /**
     * Runs herdr from PATH, otherwise herdr.exe under LOCALAPPDATA or USERPROFILE\AppData\Local.
     * If neither is found it only prints a note, so the session stays usable.
     */
    static final String WINDOWS_HERDR_SCRIPT =
            "$h=Get-Command herdr -CommandType Application -ErrorAction SilentlyContinue; "
            + "if($h){ & $h.Source } else { $local=$env:LOCALAPPDATA; "
            + "if(-not $local){ $local=Join-Path $env:USERPROFILE 'AppData\\Local' }; "
            + "$p=Join-Path $local 'Programs\\Herdr\\bin\\herdr.exe'; "
            + "if(Test-Path -LiteralPath $p -PathType Leaf){ & $p } else { "
            + "Write-Host 'Herdr executable not found. Shell remains available. Check PATH or the server startup settings.' } }";

    /**
     * Explicit choices pass through, and auto is inferred from the home path. "C:\Users\me" or
     * "/c:/Users/me" give windows and "/home/me" gives posix. Null, empty, relative or
     * over-4096-character paths give unknown.
     */
    static String detectedShell(String requested, String userHome) {
        if (!Arrays.asList("auto", "posix", "windows").contains(requested)) {
            throw new IllegalArgumentException("원격 셸 종류가 올바르지 않습니다.");
        }
        if (!requested.equals("auto")) return requested;
        if (userHome == null || userHome.isEmpty() || userHome.length() > 4096) return "unknown";
        if (userHome.matches("(?i)^/?[a-z]:[/\\\\].*")) return "windows";
        return userHome.startsWith("/") ? "posix" : "unknown";
    }

    static String startup(String startMode, String remoteShell) {
        // Shell start mode or an unknown shell yields an empty command.
        if (startMode.equals("shell") || remoteShell.equals("unknown")) return "";
        if (remoteShell.equals("windows")) {
            // PowerShell's -EncodedCommand expects Base64 of UTF-16LE text
            String encoded = Base64.getEncoder().encodeToString(
                    WINDOWS_HERDR_SCRIPT.getBytes(StandardCharsets.UTF_16LE));
            // The trailing carriage return submits the line the way Enter would.
            return "powershell.exe -NoLogo -NoProfile -EncodedCommand " + encoded + "\r";
        }
        // Keep the shell open when herdr is missing instead of exiting
        return HERDR.replace("exit 127;", "HERDR_BIN=;") +
                "if [ -n \"$HERDR_BIN\" ]; then \"$HERDR_BIN\"; " +
                "else printf '%s\\n' 'Herdr not found; shell remains available'; fi\n";
    }

    /**
     * Each embedded quote closes the quoted text, adds an escaped quote and reopens it, so it's
     * becomes 'it'\''s'.
     */
    static String quote(String text) { return "'" + text.replace("'", "'\\''") + "'"; }

    /**
     * Runs the HERDR lookup first, so the line exits with 127 when herdr is missing. For example,
     * command("a b") ends in "$HERDR_BIN" 'a b'.
     */
    static String command(String... arguments) {
        StringBuilder command = new StringBuilder(HERDR).append("\"$HERDR_BIN\"");
        for (String argument : arguments) command.append(' ').append(quote(argument));
        return command.toString();
    }

    static String filename(String value) {
        // Backslashes also count as separators, so "C:\tmp\a.txt" gives "a.txt". A trailing slash
        // leaves an empty name, which is rejected.
        String name = value.replace('\\', '/');
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        // The 200 limit counts UTF-8 bytes, so 70 three-byte characters (210 bytes) fail.
        if (name.isEmpty() || name.equals(".") || name.equals("..") ||
                name.getBytes(StandardCharsets.UTF_8).length > 200 ||
                name.chars().anyMatch(ch -> ch < 32 || ch == 127)) {
            throw new IllegalArgumentException("파일 이름이 올바르지 않습니다.");
        }
        return name;
    }

    static String jsonString(String value) {
        StringBuilder output = new StringBuilder("\"");
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '\\': output.append("\\\\"); break;
                case '"': output.append("\\\""); break;
                case '\n': output.append("\\n"); break;
                case '\r': output.append("\\r"); break;
                case '\t': output.append("\\t"); break;
                default:
                    if (ch < 0x20) output.append(String.format("\\u%04x", (int) ch));
                    else output.append(ch);
            }
        }
        return output.append('"').toString();
    }

    // Wraps the quoted paths in terminal bracketed-paste markers
    static String paste(List<String> references) {
        StringBuilder output = new StringBuilder("\u001b[200~");
        for (String reference : references) {
            // The start marker is six chars long (ESC [ 2 0 0 ~), so a space goes only before
            // later references. An empty list yields both markers with one space between them.
            if (output.length() > 6) output.append(' ');
            output.append(jsonString(reference));
        }
        return output.append(" \u001b[201~").toString();
    }

    static void size(long size) {
        // Rejects zero and anything over 104,857,600 bytes. A file of exactly that size passes.
        if (size == 0 || size > MAX_FILE) {
            throw new IllegalArgumentException("파일은 0바이트 초과, 100 MiB 이하여야 합니다.");
        }
    }
}
