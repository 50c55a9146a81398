/*
 * Runs one SSH login and its interactive terminal over JSch, plus side requests on the same
 * session for a listener that receives every event. connect checks the profile, asks the listener
 * to approve the server key fingerprint, signs in with a password or private key, works out the
 * remote shell type, opens an xterm PTY and starts a daemon thread that streams output as base64
 * "data" events until it emits one "closed" event with a JSON report. Keystrokes and resizes go
 * through the single-thread input executor, so they are applied in order. api runs Herdr commands
 * over separate exec channels and parses their JSON; target, upload and insert use it and SFTP to
 * put a file on the server and paste its path into an agent pane. Volatile flags such as closed
 * and phase are shared by the caller, the reader thread, the executor and JSch callbacks, and
 * close sets closed permanently.
 */
package com.raldetec.herdrconnect;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance is single-use: once close sets closed, connect, write and api all refuse to run.
 */
final class SshConnection {
    /**
     * trust is called while session.connect is blocked in key exchange, so the connect call waits
     * for the listener's answer.
     */
    interface Listener {
        void event(String id, String type, String data);
        boolean trust(String endpoint, String fingerprint);
        default void bell(String id) {}
    }

    /**
     * Random per connection; every event carries it so one listener can serve several connections.
     */
    final String id = UUID.randomUUID().toString();
    /**
     * Single worker, so writes and PTY resizes run one at a time in submission order; close shuts
     * it down.
     */
    final ExecutorService input = Executors.newSingleThreadExecutor();
    private final Listener listener;
    private Session session;
    private ChannelShell shell;
    private OutputStream stdin;
    /**
     * Volatile because the reader thread, the input worker and the host key callback all read it;
     * it is never reset to false.
     */
    private volatile boolean closed;
    private volatile boolean established;
    /**
     * Moves preparing → connecting → authenticating (set when the host key is accepted) →
     * opening_shell → connected.
     */
    private volatile String phase = "preparing";
    /**
     * Empty until the JSch logger sees the session loop end with an exception.
     */
    private volatile String transportFailure = "";
    private volatile String serverEndpoint = "";
    private volatile String remoteShell = "unknown";
    private volatile String startMode = "herdr";
    /**
     * Written only by the reader thread; read by health and closeReport.
     */
    private volatile long receivedBytes;
    private volatile long lastOutputAt;

    SshConnection(Listener listener) { this.listener = listener; }

    String serverEndpoint() { return serverEndpoint; }
    String remoteShell() { return remoteShell; }
    String startMode() { return startMode; }

    /**
     * established becomes true only after shell.connect succeeds, so this stays false for the
     * whole of connect's setup.
     */
    boolean active() {
        return established && !closed && session != null && session.isConnected()
                && shell != null && shell.isConnected();
    }

    /**
     * Snapshot for polling; "exists" is always true because it comes from a live object.
     */
    JSONObject health() throws JSONException {
        return new JSONObject().put("exists", true).put("connected", active())
                .put("established", established).put("phase", phase)
                .put("receivedBytes", receivedBytes).put("lastOutputAt", lastOutputAt);
    }

    /**
     * Order matters: an "auth fail"/"auth cancel" message wins in any phase, then
     * IllegalArgumentException, then phase. For example, the profile check or the empty-password
     * check in connect throws while phase is still "preparing", so it reports
     * credentials_required.
     */
    String failureReport(Exception error) {
        // A null message becomes "" so the contains checks below cannot throw.
        var message = error.getMessage() == null
                ? "" : error.getMessage().toLowerCase(Locale.ROOT);
        String reason;
        if (message.contains("auth fail") || message.contains("auth cancel")) {
            reason = "authentication_failed";
        } else if (error instanceof IllegalArgumentException) {
            reason = "key_invalid";
        } else if (phase.equals("preparing")) {
            reason = "credentials_required";
        } else {
            reason = "connect_failed";
        }
        return closeReport(reason, error);
    }

    /**
     * Reads the live session and shell state, so it must run before close() disconnects them.
     */
    private String closeReport(String reason, Throwable failure) {
        var transportConnected = session != null && session.isConnected();
        var shellConnected = shell != null && shell.isConnected();
        // JSch reports -1 until the server has sent an exit status.
        int exit = shell == null ? -1 : shell.getExitStatus();
        var signal = shell == null ? "" : shell.getExitSignal();
        if (signal == null) signal = "";
        // Only a short token of letters, digits, '_' or '-' passes into the report; anything else
        // becomes "unknown".
        if (!signal.matches("[A-Za-z0-9_-]{0,32}")) signal = "unknown";
        // When no reason is given, the code is picked in this priority: user close, shell exit
        // (status ≥ 0 or a signal), logged transport failure, lost transport, and otherwise
        // stream_eof. For example, a remote "exit 0" gives exit = 0 and so shell_exit, even if the
        // transport is already down.
        var code = reason != null ? reason
                : closed ? "user_closed"
                : exit >= 0 || !signal.isEmpty()
                        ? "shell_exit"
                : !transportFailure.isEmpty() ? transportFailure
                : !transportConnected ? "transport_closed"
                : "stream_eof";
        // Only user_closed and shell_exit get their own text; every other code shares the
        // reconnect message.
        var message = code.equals("user_closed")
                ? "사용자가 SSH 연결을 종료했습니다."
                : code.equals("shell_exit")
                        ? "원격 셸이 종료되었습니다 (" + exit + ")."
                        : "SSH 연결이 끊겼습니다. 다시 연결할 수 있습니다.";
        try {
            return new JSONObject()
                    .put("code", code).put("message", message).put("phase", phase)
                    .put("established", established)
                    .put("sessionConnected", transportConnected)
                    .put("shellConnected", shellConnected)
                    .put("exitStatus", exit).put("exitSignal", signal)
                    .put("receivedBytes", receivedBytes)
                    .put("lastOutputAt", lastOutputAt)
                    .put("exceptionClass", failure == null ? "" : failure.getClass().getSimpleName())
                    .toString();
        } catch (JSONException ignored) {
            // A fixed fallback so the closed event still carries a parseable code.
            return "{\"code\":\"transport_closed\"}";
        }
    }

    /**
     * Blocks for up to about 90 s in session.connect plus 20 s for the shell, and returns once the
     * reader thread has started. secret is the password, or the key passphrase when key is given.
     */
    void connect(JSONObject profile, String secret, byte[] key) throws Exception {
        if (closed) throw new IOException("연결이 취소되었습니다.");
        var host = profile.optString("host").trim();
        var user = profile.optString("username").trim();
        // A missing port defaults to 22; the check below accepts 1..65535 and names up to 255
        // chars.
        int port = profile.optInt("port", 22);
        if (host.isEmpty() || user.isEmpty() || host.length() > 255
                || user.length() > 255 || port < 1 || port > 65535) {
            throw new IOException("SSH 주소, 사용자, 포트를 확인하세요.");
        }
        listener.event(id, "status", "SSH 연결 준비 중…");
        // Set before connecting so the endpoint read by callers matches the one passed to trust.
        serverEndpoint = TrustedHosts.endpoint(host, port);
        startMode = profile.optString("startMode", "herdr");
        var jsch = new JSch();
        // Watches INFO and above for JSch's main-loop exit message and sorts it into a
        // transportFailure code by the exception name in the text.
        jsch.setInstanceLogger(new Logger() {
            @Override public boolean isEnabled(int level) { return level >= Logger.INFO; }
            @Override public void log(int level, String message) {
                if (message != null && message.startsWith("Caught an exception, leaving main loop due to")) {
                    transportFailure = message.contains("SocketTimeoutException")
                            ? "network_timeout"
                            : message.contains("SocketException")
                            ? "network_error"
                            : message.contains("EOF") || message.contains("End of IO Stream")
                            ? "network_eof"
                            : "transport_error";
                }
            }
        });
        // Holds no stored keys, so every connection asks the listener; with StrictHostKeyChecking
        // "yes", CHANGED makes session.connect fail.
        jsch.setHostKeyRepository(new HostKeyRepository() {
            @Override public int check(String name, byte[] blob) {
                // After close, reject without prompting the user.
                if (closed) return HostKeyRepository.CHANGED;
                try {
                    // OpenSSH-style fingerprint: "SHA256:" plus unpadded base64 of the SHA-256 of
                    // the raw key blob.
                    var fingerprint = "SHA256:" + Base64.getEncoder().withoutPadding()
                            .encodeToString(MessageDigest.getInstance("SHA-256").digest(blob));
                    listener.event(id, "status", "서버에 도달했습니다. SSH 서버 키를 확인하세요.");
                    var accepted = listener.trust(
                            TrustedHosts.endpoint(host, port), fingerprint);
                    if (accepted) {
                        phase = "authenticating";
                        listener.event(id, "status", "서버 키 확인 완료 · 사용자 인증 중…");
                    }
                    // Any exception, including one thrown by the listener, ends in rejection.
                    return accepted ? HostKeyRepository.OK : HostKeyRepository.CHANGED;
                } catch (Exception ignored) { return HostKeyRepository.CHANGED; }
            }
            // add and remove do nothing, so an approval is never saved beyond this connection.
            @Override public void add(HostKey hostKey, UserInfo userInfo) {}
            @Override public void remove(String name, String type) {}
            @Override public void remove(String name, String type, byte[] key) {}
            @Override public String getKnownHostsRepositoryID() { return "Explicit per-connection approval"; }
            @Override public HostKey[] getHostKey() { return new HostKey[0]; }
            @Override public HostKey[] getHostKey(String name, String type) { return new HostKey[0]; }
        });
        // A private key selects publickey sign-in with secret as passphrase; otherwise a password
        // is required before any network work starts.
        if (key != null) KeyMaterial.addIdentity(jsch, key, secret);
        else if (secret.isEmpty()) throw new IOException("서버 계정 비밀번호를 입력하세요. 개인 키 로그인은 로그인 방식을 개인 키로 변경하세요.");
        listener.event(id, "status", "SSH 서버 연결 중 · " + host + ":" + port);
        phase = "connecting";
        session = jsch.getSession(user, host, port);
        session.setConfig("StrictHostKeyChecking", "yes");
        // Restricts JSch to the method that matches the credentials supplied.
        session.setConfig("PreferredAuthentications", key == null ? "password,keyboard-interactive" : "publickey");
        if (key == null) session.setPassword(secret);
        // Declines every prompt and returns no password or passphrase, so JSch never waits on
        // interactive input here.
        session.setUserInfo(new UserInfo() {
            @Override public String getPassphrase() { return null; }
            @Override public String getPassword() { return null; }
            @Override public boolean promptPassphrase(String message) { return false; }
            @Override public boolean promptPassword(String message) { return false; }
            @Override public boolean promptYesNo(String message) { return false; }
            @Override public void showMessage(String message) {}
        });
        // Keepalive every 15 s; after 3 unanswered probes JSch drops the session.
        session.setServerAliveInterval(15_000);
        session.setServerAliveCountMax(3);
        // Checked between blocking steps so a close from another thread during connect stops the
        // setup before the next stage.
        if (closed) throw new IOException("연결이 취소되었습니다.");
        session.connect(90_000);
        if (closed) throw new IOException("연결이 취소되었습니다.");
        // Needs an authenticated session because auto-detection opens an SFTP channel.
        remoteShell = detectRemoteShell(profile.optString("remoteShell", "auto"));
        if (closed) throw new IOException("연결이 취소되었습니다.");
        phase = "opening_shell";
        listener.event(id, "status", "SSH 인증 성공 · 터미널을 여는 중…");
        shell = (ChannelShell) session.openChannel("shell");
        shell.setPtyType("xterm-256color", 80, 24, 0, 0);
        // The streams are taken before shell.connect so output sent right after the channel opens
        // is captured.
        var output = shell.getInputStream();
        stdin = shell.getOutputStream();
        shell.connect(20_000);
        // Must precede the startup write, because write requires active().
        established = true;
        phase = "connected";
        var startup = ShellRules.startup(profile.optString("startMode", "herdr"), remoteShell);
        // An empty startup string means nothing is typed into the new shell.
        if (!startup.isEmpty()) write(startup);
        listener.event(id, "connected", "");
        if (remoteShell.equals("unknown") && profile.optString("startMode", "herdr").equals("herdr")) {
            listener.event(id, "status",
                    "원격 셸 자동 감지에 실패해 일반 터미널을 유지합니다. 서버 수정에서 Linux/macOS/WSL 또는 Windows를 선택하세요.");
        }
        // Each read is copied to its exact length before encoding, so a "data" event never carries
        // stale bytes from the 16 KiB buffer.
        var reader = new Thread(() -> {
            Throwable failure = null;
            try {
                var buffer = new byte[16384];
                int length;
                var bells = new BellDetector();
                // read returns -1 at end of stream, which ends the loop.
                while (!closed && (length = output.read(buffer)) >= 0) {
                    receivedBytes += length;
                    if (bells.scan(buffer, length) > 0) listener.bell(id);
                    lastOutputAt = System.currentTimeMillis();
                    listener.event(id, "data", Base64.getEncoder()
                            .encodeToString(Arrays.copyOf(buffer, length)));
                }
                // The server sends the exit status just before it closes the channel, so an ended
                // stream waits up to 3 s for that close before the report is built.
                for (long end = System.currentTimeMillis() + 3_000; !closed && !shell.isClosed()
                        && System.currentTimeMillis() < end; ) Thread.sleep(10);
            } catch (IOException | InterruptedException error) {
                // The failure is kept only to name its class in the report.
                failure = error;
            } finally {
                // The report is built before close(); the other order would set closed first and
                // always report user_closed.
                var report = closeReport(null, failure);
                close();
                listener.event(id, "closed", report);
            }
        }, "ssh-terminal-output");
        // Daemon, so this thread never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * An explicit choice is passed to ShellRules.detectedShell with no home directory. "auto"
     * reads the SFTP home directory, and a timeout or any error yields "unknown" instead of
     * failing the connection.
     */
    private String detectRemoteShell(String requested) throws Exception {
        if (!requested.equals("auto")) return ShellRules.detectedShell(requested, null);
        // Guess the shell type from the remote home directory reported over SFTP.
        var probe = (ChannelSftp) session.openChannel("sftp");
        // Runs the probe on its own thread so get() can cap the total wait at 1.5 s even if the
        // SFTP connect hangs.
        var probeWorker = Executors.newSingleThreadExecutor(task -> {
            var thread = new Thread(task, "ssh-remote-shell-probe");
            thread.setDaemon(true);
            return thread;
        });
        var home = probeWorker.submit(() -> {
            try {
                probe.connect(1_500);
                return probe.getHome();
            } finally {
                probe.disconnect();
            }
        });
        try {
            return ShellRules.detectedShell("auto", home.get(1_500, TimeUnit.MILLISECONDS));
        } catch (Exception ignored) {
            return "unknown";
        } finally {
            // Cancels the task, drops the channel and stops the worker so a stalled probe leaves
            // no thread behind.
            home.cancel(true);
            probe.disconnect();
            probeWorker.shutdownNow();
        }
    }

    /**
     * active() is checked on the caller's thread so a dead connection throws at once. The length
     * cap counts UTF-16 chars, not bytes. Failures in the queued write come back as "error"
     * events, not exceptions.
     */
    void write(String data) {
        if (!active()) throw new IllegalStateException("SSH 연결이 끊겼습니다. 다시 연결하세요.");
        if (data.length() > 65536) throw new IllegalArgumentException("입력이 너무 큽니다.");
        input.execute(() -> {
            try {
                if (closed || stdin == null) throw new IOException("터미널 연결이 준비되지 않았습니다.");
                stdin.write(data.getBytes(StandardCharsets.UTF_8));
                stdin.flush();
            } catch (Exception error) { listener.event(id, "error", error.getMessage()); }
        });
    }

    /**
     * Clamped to 10..500 columns and 2..300 rows; for example resize(5, 1000) sets 10×300. Queued
     * on input so it stays ordered with keystrokes.
     */
    void resize(int cols, int rows) {
        // After close() the queue is shut down and refuses the task; the resize is then ignored.
        try {
            input.execute(() -> {
                if (shell != null && !closed) {
                    shell.setPtySize(Math.max(10, Math.min(500, cols)), Math.max(2, Math.min(300, rows)), 0, 0);
                }
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Synchronized and idempotent; the reader thread also calls it after EOF. shutdownNow drops
     * any queued writes.
     */
    synchronized void close() {
        if (closed) return;
        closed = true;
        if (shell != null) shell.disconnect();
        if (session != null) session.disconnect();
        input.shutdownNow();
    }

    /**
     * The caller owns the returned channel and must disconnect it; if connect fails, it is
     * disconnected here before rethrowing.
     */
    ChannelSftp openSftp() throws Exception {
        if (!active()) throw new IOException("SSH 연결이 끊겼습니다. 다시 연결하세요.");
        var channel = (ChannelSftp) session.openChannel("sftp");
        try {
            channel.connect(15_000);
            return channel;
        } catch (Exception error) {
            channel.disconnect();
            throw error;
        }
    }

    /**
     * One exec channel per request. Windows requests send their payload on stdin as US-ASCII, and
     * other shells get it in the command line. A non-zero exit raises up to 4096 chars of stderr,
     * an "error" object raises its message, and otherwise the "result" object is returned.
     */
    JSONObject api(String... args) throws Exception {
        if (!active()) throw new IOException("SSH 연결이 끊겼습니다. 다시 연결하세요.");
        if (!remoteShell.equals("posix") && !remoteShell.equals("windows")) {
            throw new IOException("원격 셸 종류를 확인하지 못했습니다. 서버 수정에서 Linux/macOS/WSL 또는 Windows를 선택하세요.");
        }
        var windows = remoteShell.equals("windows") ? WindowsHerdr.request(args) : null;
        var request = windows == null ? ShellRules.command(args) : windows.command;
        var exec = (ChannelExec) session.openChannel("exec");
        // Keeps at most 8 KiB of the remote error output.
        var errorOutput = new ByteArrayOutputStream() {
            @Override public synchronized void write(int b) {
                if (size() < 8192) super.write(b);
            }

            @Override public synchronized void write(byte[] b, int offset, int length) {
                // max(0, …) keeps the length from going negative once full; for example at size
                // 8000, a 500-byte write keeps 192 bytes.
                super.write(b, offset, Math.min(length, Math.max(0, 8192 - size())));
            }
        };
        exec.setCommand(request);
        exec.setErrStream(errorOutput);
        if (windows != null) {
            exec.setInputStream(new ByteArrayInputStream(
                    windows.input.getBytes(StandardCharsets.US_ASCII)));
        }
        var stream = exec.getInputStream();
        var output = new ByteArrayOutputStream();
        // One 20 s deadline covers connecting and reading together.
        long deadline = System.currentTimeMillis() + 20_000;
        try {
            exec.connect(15_000);
            var buffer = new byte[8192];
            while (true) {
                // Polls available() instead of blocking on read so the deadline and closed are
                // checked every 10 ms; continue drains data before the closed check.
                if (stream.available() > 0) {
                    int length = stream.read(buffer);
                    if (length >= 0) {
                        output.write(buffer, 0, length);
                        if (output.size() > 2_000_000) {
                            throw new IOException("서버 응답이 너무 큽니다.");
                        }
                        continue;
                    }
                }
                // Stops only when the channel is closed and nothing is buffered, so all output and
                // the exit status are in before it is read.
                if (exec.isClosed() && stream.available() == 0) break;
                if (closed || System.currentTimeMillis() > deadline) {
                    throw new IOException("서버 응답 시간 초과 또는 연결 종료");
                }
                Thread.sleep(10);
            }
            if (exec.getExitStatus() != 0) {
                var error = errorOutput.toString("UTF-8");
                throw new IOException(error.substring(0, Math.min(error.length(), 4096)));
            }
            var responseText = output.toString("UTF-8").trim();
            // Drops a leading U+FEFF byte-order mark, then trims again.
            if (responseText.startsWith("\uFEFF")) responseText = responseText.substring(1).trim();
            // An empty reply is accepted only for "pane send-text" and becomes an empty object;
            // anything else empty fails JSON parsing.
            if (responseText.isEmpty() && args.length >= 2 && args[0].equals("pane")
                    && args[1].equals("send-text")) {
                return new JSONObject();
            }
            var response = new JSONObject(responseText);
            if (response.has("error")) throw new IOException(response.getJSONObject("error")
                    .optString("message", "Herdr API error"));
            return response.getJSONObject("result");
        } finally { exec.disconnect(); }
    }

    /**
     * An agent on the current pane wins. Otherwise exactly one agent in the same workspace and tab
     * is used, and that match needs both ids to be non-empty. For example, if the current pane has
     * no agent and the tab holds one agent on p1, p1 is chosen; two agents there raise an error.
     */
    JSONObject target() throws Exception {
        var pane = api("pane", "current").getJSONObject("pane");
        var agents = api("agent", "list").getJSONArray("agents");
        JSONObject exact = null;
        var nearby = new ArrayList<JSONObject>();
        for (int index = 0; index < agents.length(); index++) {
            var agent = agents.getJSONObject(index);
            if (agent.optString("pane_id").equals(pane.optString("pane_id"))) exact = agent;
            if (!pane.optString("workspace_id").isEmpty() && !pane.optString("tab_id").isEmpty()
                    && pane.optString("workspace_id").equals(agent.optString("workspace_id"))
                    && pane.optString("tab_id").equals(agent.optString("tab_id"))) {
                nearby.add(agent);
            }
        }
        var selected = exact;
        if (selected == null) {
            if (nearby.size() != 1) {
                throw new IOException("Herdr에서 파일을 받을 에이전트 입력창을 선택하세요. 현재 탭에 에이전트가 없거나 여러 개 있습니다.");
            }
            selected = nearby.get(0);
        }
        return new JSONObject()
                .put("pane", selected.getString("pane_id"))
                .put("terminal", selected.getString("terminal_id"))
                .put("label", selected.optString("workspace_name") + " / "
                        + selected.optString("tab_name") + " / " + selected.getString("pane_id"));
    }

    /**
     * Each upload goes into a fresh UUID directory under the uploads root, so identical file names
     * never overwrite each other. On non-Windows shells the directories get 0700 and the file gets
     * 0600. On failure the partial file is removed.
     */
    String upload(InputStream data, long size, String fileName) throws Exception {
        ShellRules.size(size);
        var windows = remoteShell.equals("windows");
        var safeName = windows ? WindowsHerdr.filename(fileName) : ShellRules.filename(fileName);
        var channel = openSftp();
        String remote = null;
        try {
            var root = channel.getHome();
            if (windows) root = "/" + WindowsHerdr.attachmentPath(root);
            root += "/.herdr-connect-uploads";
            // mkdir fails if the root already exists; lstat then confirms it is a real directory,
            // since lstat does not follow a symlink.
            try {
                channel.mkdir(root);
                if (!windows) channel.chmod(0700, root);
            } catch (SftpException ignored) {
                var info = channel.lstat(root);
                if (!info.isDir() || info.isLink()) {
                    throw new IOException("업로드 경로가 일반 디렉터리가 아닙니다.");
                }
            }
            var directory = root + "/" + UUID.randomUUID();
            channel.mkdir(directory);
            if (!windows) channel.chmod(0700, directory);
            remote = directory + "/" + safeName;
            long[] sent = {0};
            long known = size;
            var out = channel.put(remote, new SftpProgressMonitor() {
                @Override public void init(int op, String source, String target, long total) {}
                // Percentage is sent*100/known capped at 100; for example 150 of 200 bytes gives
                // 75, and an unknown size (0) always shows 0. Returning false once closed aborts
                // the transfer.
                @Override public boolean count(long amount) {
                    sent[0] += amount;
                    listener.event(id, "progress", safeName + "|"
                            + (known > 0 ? Math.min(100, sent[0] * 100 / known) : 0));
                    return !closed;
                }
                @Override public void end() {}
            }, ChannelSftp.OVERWRITE);
            // Permissions are tightened right after the file is opened, before any data is
            // written.
            if (!windows) channel.chmod(0600, remote);
            // Closing out finishes the transfer, including when an exception leaves the block.
            try (out) {
                var buffer = new byte[65536];
                long total = 0;
                int length;
                while ((length = data.read(buffer)) >= 0) {
                    // The total is checked before each chunk is written, so the chunk that crosses
                    // ShellRules.MAX_FILE is never sent.
                    total += length;
                    if (closed) throw new IOException("업로드 취소");
                    if (total > ShellRules.MAX_FILE) throw new IOException("100 MiB 파일 제한을 초과했습니다.");
                    out.write(buffer, 0, length);
                }
                // Thrown after out closes; the catch below then removes the empty file.
                if (total == 0) throw new IOException("빈 파일은 전송할 수 없습니다.");
            }
            return windows ? WindowsHerdr.attachmentPath(remote) : remote;
        } catch (Exception error) {
            // remote is set only once the upload directory exists, so earlier failures have no
            // file to remove.
            if (remote != null) try { channel.rm(remote); } catch (Exception ignored) {}
            throw error;
        } finally { channel.disconnect(); }
    }

    /**
     * Re-reads the agent and requires the same terminal_id that target saw, so paths are never
     * pasted into a pane that now holds a different terminal. A send-text failure is wrapped with
     * the paths because the paste may or may not have happened.
     */
    JSONObject insert(JSONObject target, List<String> paths) throws Exception {
        var current = api("agent", "get", target.getString("pane")).getJSONObject("agent");
        if (closed || !current.getString("terminal_id").equals(target.getString("terminal"))) {
            throw new IOException("에이전트 터미널이 변경되어 자동 첨부를 중단했습니다. 파일은 서버에 보존됩니다: "
                    + String.join(", ", paths));
        }
        try {
            api("pane", "send-text", target.getString("pane"), ShellRules.paste(paths));
        } catch (Exception error) {
            throw new IOException("경로 입력 결과를 확인할 수 없습니다. 중복 첨부를 피하려면 원격 입력창을 확인하세요. 파일: "
                    + String.join(", ", paths) + " / " + error.getMessage());
        }
        return new JSONObject().put("inserted", true).put("paths", new JSONArray(paths));
    }
}
