package com.raldetec.herdrconnect;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class NativeFileDownload {
    /**
     * Cap of 1,073,741,824 bytes, enforced both on the stat size in validate and on the running
     * byte count in copy.
     */
    static final long MAX_BYTES = 1024L * 1024 * 1024;

    /**
     * Called by resolve only when a relative path arrives with no explicit base; resolve swallows
     * its exceptions and treats them as "no base".
     */
    interface Cwd { String get() throws Exception; }

    /**
     * Either an absolute path plus the base that was used, or (no-arg constructor) needsBase with
     * a message and null path and base.
     */
    static final class Resolved {
        final String path;
        final String base;
        final String message;
        final boolean needsBase;
        Resolved() {
            path = null; base = null;
            message = "현재 프로젝트 폴더를 확인할 수 없습니다. 서버의 절대 기준 폴더를 입력하세요.";
            needsBase = true;
        }
        Resolved(String path, String base) {
            this.path = path; this.base = base; message = null; needsBase = false;
        }
    }

    /**
     * Built from lstat, so link is true when the path itself is a symbolic link rather than what
     * it points to.
     */
    static final class FileInfo {
        final long size;
        final boolean regular;
        final boolean link;

        FileInfo(long size, boolean regular, boolean link) {
            this.size = size;
            this.regular = regular;
            this.link = link;
        }
    }

    interface Remote extends AutoCloseable {
        String home() throws Exception;
        FileInfo stat(String path) throws Exception;
        InputStream read(String path) throws Exception;
        @Override void close();
    }

    static final class Plan {
        final String path;
        final String base;
        final String message;
        final boolean needsBase;
        final long size;
        final String name;
        /**
         * name is the last segment, e.g. "/home/u/a.txt" gives "a.txt"; a needs-base plan keeps a
         * null path and name.
         */
        Plan(Resolved resolved, long size) {
            path = resolved.path; base = resolved.base;
            message = resolved.message; needsBase = resolved.needsBase;
            this.size = size;
            name = path == null ? null : path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /**
     * Receives (0, total) before the first read and (done, total) after each written chunk.
     */
    interface Progress { void update(long done, long total); }

    static final class Request {
        final AtomicBoolean cancelled = new AtomicBoolean();
        final String token;

        Request(String token) { this.token = token; }

        /**
         * Only sets the flag: the transfer's own worker stops at its next check and closes its
         * channel, so no other thread closes a channel that is still being read.
         */
        void cancel() { cancelled.set(true); }
    }

    /**
     * Called before and after each blocking remote step, so cancellation or a connection change
     * surfaces as an IOException at the next boundary.
     */
    static void check(Request request, BooleanSupplier active) throws IOException {
        if (request.cancelled.get() || !active.getAsBoolean()) {
            throw new IOException("다운로드가 취소되었거나 서버 연결이 변경되었습니다.");
        }
    }

    static String inputPath(String value) throws Exception {
        if (value == null || value.getBytes(StandardCharsets.UTF_8).length > 16_384) {
            throw new IOException("파일 경로가 너무 깁니다.");
        }
        String path = value.trim();
        // length > 1 keeps a lone quote character from matching both ends and failing in
        // substring(1, 0).
        if (path.length() > 1 && ((path.startsWith("\"") && path.endsWith("\""))
            || (path.startsWith("'") && path.endsWith("'"))
            || (path.startsWith("`") && path.endsWith("`"))
            || (path.startsWith("<") && path.endsWith(">")))) {
            path = path.substring(1, path.length() - 1);
        }
        if (path.regionMatches(true, 0, "file://", 0, 7)) {
            URI uri = new URI(path);
            if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
                throw new IOException("파일 링크의 쿼리와 fragment는 지원하지 않습니다.");
            }
            path = uri.getPath();
        }
        if (path == null || path.isEmpty() || path.chars().anyMatch(c -> c < 32 || c == 127)) {
            throw new IOException("서버의 실제 파일 경로를 입력하세요.");
        }
        // A drive prefix like "C:\" or "c:/" is allowed, but any other scheme-like prefix is
        // refused, e.g. "https:..." or the drive-relative "C:foo".
        if (!path.matches("(?i)^[a-z]:[/\\\\].*") && path.matches("(?i)^[a-z][a-z0-9+.-]*:.*")) {
            throw new IOException("서버의 실제 파일 경로를 입력하세요.");
        }
        return path;
    }

    /**
     * Accepts both "C:/x" and "/C:/x", with either slash.
     */
    private static boolean drive(String path) {
        return path != null && path.matches("(?i)^/?[a-z]:[/\\\\].*");
    }

    /**
     * Drops empty and "." segments and pops on "..", never climbing above the root, e.g.
     * "/a/./b/../c//d" gives "/a/c/d" and "/../x" gives "/x"; the result always starts with "/".
     */
    private static String clean(String path) {
        Deque<String> parts = new ArrayDeque<>();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) { if (!parts.isEmpty()) parts.removeLast(); }
            else parts.addLast(part);
        }
        return "/" + String.join("/", parts);
    }

    static Resolved resolve(String value, String requestedBase,
                            String shell, String home, Cwd cwd) throws Exception {
        String path = inputPath(value);
        boolean windows = "windows".equals(shell);
        String base = requestedBase == null ? "" : requestedBase.trim();
        if (!base.isEmpty()) base = inputPath(base);

        // Runs before backslashes are converted, so both "\\\\server" and "//server" are caught.
        if (path.startsWith("\\\\") || path.startsWith("//")) {
            throw new IOException("UNC 공유 경로는 지원하지 않습니다.");
        }
        if (windows) {
            // Converting first also makes "~\\x" match the "~/" test below.
            path = path.replace('\\', '/');
            base = base.replace('\\', '/');
            if (path.startsWith("~/")) {
                if (!drive(home)) throw new IOException("서버 홈 경로를 확인할 수 없습니다.");
                path = home.replace('\\', '/') + "/" + path.substring(2);
            }
            // Only paths with neither a drive nor a leading slash are joined to a base; the base
            // falls back to the pane cwd and must be drive-shaped, otherwise the result asks for a
            // base.
            if (!drive(path) && !path.startsWith("/")) {
                if (base.isEmpty()) {
                    try { base = cwd.get(); } catch (Exception ignored) {}
                }
                if (!drive(base)) return new Resolved();
                base = base.replace('\\', '/');
                // Re-runs the length and control-character checks on a cwd-derived base; the
                // return value is not needed.
                inputPath(base);
                path = base + "/" + path;
            }
            // Example: "C:/Users/../tmp/a.txt" becomes "/C:" + clean("/Users/../tmp/a.txt") =
            // "/C:/tmp/a.txt"; ".." cannot climb above the drive because clean stops at the root.
            if (drive(path)) {
                // Normalize drive paths to the "/C:/..." form.
                if (path.startsWith("/")) path = path.substring(1);
                String driveName = path.substring(0, 2);
                path = "/" + driveName + clean(path.substring(2));
            } else {
                path = clean(path);
            }
        } else {
            if (drive(path) || path.startsWith("\\")) {
                throw new IOException("Windows 경로에는 Windows 서버 환경을 선택하세요.");
            }
            if (path.startsWith("~/")) {
                if (home == null || !home.startsWith("/")) {
                    throw new IOException("서버 홈 경로를 확인할 수 없습니다.");
                }
                path = home + "/" + path.substring(2);
            }
            if (!path.startsWith("/")) {
                if (base.isEmpty()) {
                    try { base = cwd.get(); } catch (Exception ignored) {}
                }
                // optString yields "" when the pane has no cwd, and a null from cwd.get is also
                // possible; both, like a drive-shaped base, lead to needs-base.
                if (base == null || !base.startsWith("/") || drive(base)) {
                    return new Resolved();
                }
                inputPath(base);
                path = base + "/" + path;
            }
            path = clean(path);
        }
        // base is whatever was requested or fetched, even when the path was already absolute and
        // the base was not used.
        return new Resolved(path, base);
    }

    /**
     * Each call opens a fresh ChannelSftp that only the returned Remote's close disconnects.
     */
    private static Remote open(SshConnection connection) throws Exception {
        ChannelSftp channel = connection.openSftp();
        return new Remote() {
            @Override public String home() throws Exception { return channel.getHome(); }
            @Override public FileInfo stat(String path) throws Exception {
                // lstat rather than stat, so links are reported instead of followed and validate
                // can refuse them.
                SftpATTRS attrs = channel.lstat(path);
                return new FileInfo(
                    attrs.getSize(),
                    attrs.isReg(),
                    attrs.isLink()
                );
            }
            @Override public InputStream read(String path) throws Exception { return channel.get(path); }
            @Override public void close() { channel.disconnect(); }
        };
    }

    /**
     * Zero-byte regular files pass; negative sizes and sizes above MAX_BYTES do not.
     */
    private static void validate(FileInfo info) throws IOException {
        if (!info.regular || info.link) {
            throw new IOException("심볼릭 링크가 아닌 일반 파일만 저장할 수 있습니다.");
        }
        if (info.size < 0 || info.size > MAX_BYTES) {
            throw new IOException("파일은 최대 1 GiB까지 저장할 수 있습니다.");
        }
    }

    static Plan prepare(SshConnection connection, String value, String base,
                        String shell, Request request,
                        BooleanSupplier active) throws Exception {
        // Checking first avoids opening a channel for a request that is already cancelled; the cwd
        // lambda queries the pane API only if resolve needs it.
        check(request, active);
        return prepare(open(connection), value, base, shell, () ->
            connection.api("pane", "current").getJSONObject("pane")
                .optString("foreground_cwd"), request, active);
    }

    static Plan prepare(Remote remote, String value, String base,
                        String shell, Cwd cwd, Request request,
                        BooleanSupplier active) throws Exception {
        // The finally always closes the remote, including on the needs-base return.
        try {
            check(request, active);
            Resolved resolved = resolve(
                value, base, shell, remote.home(), cwd
            );
            check(request, active);
            // A needs-base plan is returned with size -1 and without a stat.
            if (resolved.needsBase) return new Plan(resolved, -1);
            FileInfo info = remote.stat(resolved.path);
            validate(info);
            check(request, active);
            return new Plan(resolved, info.size);
        } finally {
            try { remote.close(); } catch (RuntimeException ignored) {}
        }
    }

    static long save(SshConnection connection, Plan plan, OutputStream output,
                     Request request, BooleanSupplier active,
                     Progress progress) throws Exception {
        check(request, active);
        return save(open(connection), plan, output, request, active, progress);
    }

    static long save(Remote remote, Plan plan, OutputStream output,
                     Request request, BooleanSupplier active,
                     Progress progress) throws Exception {
        try {
            check(request, active);
            // A needs-base plan has no path to read, so it is refused before any remote call.
            if (plan.needsBase) throw new IOException("기준 폴더를 먼저 선택하세요.");
            FileInfo info = remote.stat(plan.path);
            validate(info);
            // The second stat catches a file that changed between prepare and save; copy then
            // relies on plan.size as the exact length.
            if (info.size != plan.size) {
                throw new IOException("파일 크기가 변경되었습니다. 저장할 파일을 다시 선택하세요.");
            }
            // The input stream is closed by try-with-resources before the finally disconnects the
            // channel.
            try (InputStream input = remote.read(plan.path)) {
                return copy(input, output, plan.size, request, active, progress);
            }
        } finally {
            try { remote.close(); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Reads 64 KiB chunks. Checking both before the read and before the write means a cancel that
     * lands mid-chunk drops that chunk. Example for size 100000: reads of 65536 and 34464 bring
     * done to 100000, the next read returns -1, and the exact-size check passes. A zero-size file
     * ends on the first read.
     */
    private static long copy(InputStream input, OutputStream output, long size,
                             Request request, BooleanSupplier active,
                             Progress progress) throws Exception {
        long done = 0;
        byte[] buffer = new byte[65_536];
        progress.update(0, size);
        while (true) {
            check(request, active);
            int read = input.read(buffer);
            if (read < 0) break;
            if (read == 0) continue;
            // Stops as soon as the stream yields more than planned, before writing the excess.
            if (done + read > size || done + read > MAX_BYTES) {
                throw new IOException("전송 중 파일 크기가 변경되었습니다.");
            }
            check(request, active);
            output.write(buffer, 0, read);
            done += read;
            progress.update(done, size);
        }
        check(request, active);
        // A stream that ends early is refused, so the caller never receives a truncated file as a
        // success.
        if (done != size) {
            throw new IOException("파일이 끝나기 전에 전송이 종료되었습니다.");
        }
        output.flush();
        return done;
    }

    static long writeSnapshot(byte[] bytes, OutputStream output,
                              Request request, BooleanSupplier active,
                              Progress progress) throws Exception {
        // The bound is the preview's 20 MiB limit; passing bytes.length as size means copy's
        // exact-length check holds for an unchanged array.
        if (bytes == null || bytes.length < 1
            || bytes.length > NativeImagePreview.MAX_BYTES) {
            throw new IOException("저장할 이미지 미리보기가 없습니다.");
        }
        return copy(
            new ByteArrayInputStream(bytes),
            output,
            bytes.length,
            request,
            active,
            progress
        );
    }
}
