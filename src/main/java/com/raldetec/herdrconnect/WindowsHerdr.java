package com.raldetec.herdrconnect;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class WindowsHerdr {
    // PowerShell wrapper: reads Base64 UTF-8 arguments from stdin and runs herdr.exe with a timeout.
    private static final String SCRIPT =
            "$ErrorActionPreference='Stop'; "
                    + "$utf8=New-Object System.Text.UTF8Encoding($false); "
                    + "[Console]::InputEncoding=$utf8; "
                    + "[Console]::OutputEncoding=$utf8; "
                    + "$OutputEncoding=$utf8; "
                    + "$herdr=Get-Command herdr.exe -CommandType Application "
                    + "-ErrorAction SilentlyContinue; "
                    + "if($herdr){ $herdrPath=$herdr.Source } "
                    + "else { $local=$env:LOCALAPPDATA; "
                    + "if(-not $local){ $local=Join-Path $env:USERPROFILE 'AppData\\Local' }; "
                    + "$herdrPath=Join-Path $local 'Programs\\Herdr\\bin\\herdr.exe' }; "
                    + "if(-not(Test-Path -LiteralPath $herdrPath -PathType Leaf)){ "
                    + "throw 'Herdr executable not found' }; "
                    + "$encoded=[Console]::In.ReadToEnd(); "
                    + "if($encoded.Length -gt 180000){ "
                    + "throw 'Herdr argument payload is too large' }; "
                    + "$nativeArguments=$utf8.GetString("
                    + "[Convert]::FromBase64String($encoded)); "
                    + "if($nativeArguments.Length -gt 30000 -or "
                    + "($herdrPath.Length+$nativeArguments.Length+4) -gt 32760){ "
                    + "throw 'Herdr arguments exceed the Windows command line limit' }; "
                    + "$info=New-Object System.Diagnostics.ProcessStartInfo; "
                    + "$info.FileName=$herdrPath; "
                    + "$info.Arguments=$nativeArguments; "
                    + "$info.UseShellExecute=$false; "
                    + "$info.CreateNoWindow=$true; "
                    + "$info.RedirectStandardInput=$true; "
                    + "$info.RedirectStandardOutput=$true; "
                    + "$info.RedirectStandardError=$true; "
                    + "$info.StandardOutputEncoding=$utf8; "
                    + "$info.StandardErrorEncoding=$utf8; "
                    + "$child=New-Object System.Diagnostics.Process; "
                    + "$child.StartInfo=$info; try { "
                    + "if(-not $child.Start()){ "
                    + "throw 'Herdr process could not start' }; "
                    + "$child.StandardInput.Close(); "
                    + "$stdout=$child.StandardOutput.ReadToEndAsync(); "
                    + "$stderr=$child.StandardError.ReadToEndAsync(); "
                    + "if(-not $child.WaitForExit(10000)){ "
                    + "$child.Kill(); $child.WaitForExit(); "
                    + "throw 'Herdr command timed out' }; "
                    + "$tasks=[System.Threading.Tasks.Task[]]@($stdout,$stderr); "
                    + "if(-not [System.Threading.Tasks.Task]::WaitAll($tasks,2000)){ "
                    + "throw 'Herdr output did not close' }; "
                    + "[Console]::Out.Write($stdout.GetAwaiter().GetResult()); "
                    + "[Console]::Error.Write($stderr.GetAwaiter().GetResult()); "
                    + "$exitCode=$child.ExitCode } "
                    + "finally { $child.Dispose() }; "
                    + "exit $exitCode";
    private static final String COMMAND =
            "powershell.exe -NoLogo -NoProfile -EncodedCommand "
                    + Base64.getEncoder()
                    .encodeToString(SCRIPT.getBytes(StandardCharsets.UTF_16LE));

    static Request request(String... args) {
        for (String arg : args) {
            validate(arg);
        }
        boolean read = args.length == 2
                && ((args[0].equals("pane") && args[1].equals("current"))
                || (args[0].equals("agent") && args[1].equals("list")));
        boolean get = args.length == 3
                && args[0].equals("agent") && args[1].equals("get");
        boolean send = args.length == 4
                && args[0].equals("pane") && args[1].equals("send-text");
        if (!read && !get && !send) {
            throw new IllegalArgumentException("지원하지 않는 Windows Herdr API 명령입니다.");
        }
        if ((get || send) && !args[2].matches(
                "[A-Za-z0-9][A-Za-z0-9:._-]{0,199}")) {
            throw new IllegalArgumentException("Herdr pane ID가 올바르지 않습니다.");
        }
        if (send && (args[3].contains("\r") || args[3].contains("\n"))) {
            throw new IllegalArgumentException("파일 경로 첨부에는 Enter를 포함할 수 없습니다.");
        }
        StringBuilder line = new StringBuilder();
        for (String arg : args) {
            if (line.length() > 0) line.append(' ');
            line.append(quote(arg));
        }
        if (line.length() > 30_000) {
            throw new IllegalArgumentException("Windows 파일 경로가 너무 깁니다. 한 번에 더 적은 파일을 첨부하세요.");
        }
        return new Request(COMMAND, Base64.getEncoder().encodeToString(
                line.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static void validate(String value) {
        if (value == null
                || value.indexOf('\u0000') >= 0
                || value.getBytes(StandardCharsets.UTF_8).length > 262_144) {
            throw new IllegalArgumentException("Windows 명령 인수가 올바르지 않거나 너무 깁니다.");
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) {
                    throw new IllegalArgumentException("잘못된 Unicode 문자입니다.");
                }
            } else if (Character.isLowSurrogate(c)) {
                throw new IllegalArgumentException("잘못된 Unicode 문자입니다.");
            }
        }
    }

    // Quotes one argument for the Windows command-line parser: backslashes are doubled only before a quote or the closing quote.
    static String quote(String value) {
        validate(value);
        StringBuilder result = new StringBuilder("\"");
        int slashes = 0;
        for (char c : value.toCharArray()) {
            if (c == '\\') {
                slashes++;
                continue;
            }
            for (int i = 0; i < (c == '"' ? slashes * 2 + 1 : slashes); i++) result.append('\\');
            result.append(c);
            slashes = 0;
        }
        for (int i = 0; i < slashes * 2; i++) result.append('\\');
        return result.append('"').toString();
    }

    static String attachmentPath(String path) {
        String value = path.replace('\\', '/');
        if (value.matches("(?i)^/[a-z]:/.*")) value = value.substring(1);
        if (!value.matches("(?i)^[a-z]:/.*")
                || value.chars().anyMatch(c -> c < 32 || c == 127)) {
            throw new IllegalArgumentException("Windows SFTP 홈의 드라이브 경로를 확인할 수 없습니다.");
        }
        return value;
    }

    static String filename(String raw) {
        String name = ShellRules.filename(raw);
        if (name.matches(".*[<>:\"|?*].*")
                || name.endsWith(".") || name.endsWith(" ")
                || name.matches("(?i)^(con|prn|aux|nul|"
                + "com[1-9¹²³]|lpt[1-9¹²³])(?:\\..*)?$")) {
            throw new IllegalArgumentException("Windows에서 사용할 수 없는 파일 이름입니다.");
        }
        return name;
    }

    static final class Request {
        final String command;
        final String input;

        Request(String command, String input) {
            this.command = command;
            this.input = input;
        }
    }
}
