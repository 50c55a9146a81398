/*
 * Loads an image from the remote host over SFTP into memory and returns JSON with its MIME type,
 * pixel size, resolved path and a base64 data URL. read validates the path's extension, resolves
 * it with NativeFileDownload.resolve, lstat-checks it and reads at most MAX_BYTES, checking the
 * Request flag and active supplier as it goes. It then calls inspect, which decodes only the
 * bounds to confirm format and dimensions. Failures are rethrown with the server endpoint and both
 * paths attached, unless the request was cancelled or went inactive.
 */
package com.raldetec.herdrconnect;

import android.graphics.BitmapFactory;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class NativeImagePreview {
    /**
     * Also caps NativeFileDownload.writeSnapshot.
     */
    static final int MAX_BYTES = 20 * 1024 * 1024;
    /**
     * 16,777,216 pixels, so 4096 x 4096 fits exactly.
     */
    static final long MAX_PIXELS = 16L * 1024 * 1024;

    /**
     * The extension test ignores case, e.g. "photo.JPEG" passes and "a.svg" fails; relative and
     * "~/" paths pass and are resolved later.
     */
    static String inputPath(String value) throws Exception {
        String path = NativeFileDownload.inputPath(value);
        if (path.startsWith("\\\\") || path.startsWith("//")) {
            throw new IOException("UNC 이미지 경로는 지원하지 않습니다.");
        }
        if (!path.matches("(?i).*\\.(png|jpe?g|webp|gif|bmp|avif)$")) {
            throw new IOException("실제 서버 이미지 경로를 선택하세요. 웹 주소나 이미지 번호만으로는 열 수 없습니다.");
        }
        return path;
    }

    static final class Request {
        final AtomicBoolean cancelled = new AtomicBoolean();
        final String token;

        Request(String token) { this.token = token; }

        /**
         * Only sets the flag: read stops at its next check, reports the cancellation and
         * disconnects its own channel.
         */
        void cancel() { cancelled.set(true); }
    }

    static void check(Request request, BooleanSupplier active) throws IOException {
        if (request.cancelled.get() || !active.getAsBoolean()) {
            throw new IOException("이미지 미리보기가 취소되었거나 서버 연결이 변경되었습니다.");
        }
    }

    static JSONObject inspect(byte[] bytes) throws Exception {
        if (bytes.length < 1 || bytes.length > MAX_BYTES) {
            throw new IOException("이미지는 최대 20 MiB까지 미리 봅니다.");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outMimeType, outWidth and outHeight without allocating
        // pixels; outMimeType stays null for undecodable data.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(
            bytes, 0, bytes.length, options
        );
        String mime = options.outMimeType;
        int width = options.outWidth;
        int height = options.outHeight;
        if (mime == null
            || !Arrays.asList(
                "image/png", "image/jpeg", "image/webp",
                "image/gif", "image/bmp", "image/avif"
            ).contains(mime)
            || width < 1 || height < 1) {
            throw new IOException("지원하는 이미지가 아니거나 파일이 손상되었습니다.");
        }
        // Each side must be at most 16,384 and the product at most MAX_PIXELS, e.g. 16384 x 1024 =
        // 16,777,216 passes but 16384 x 1025 fails.
        if (width > 16_384 || height > 16_384
            || (long) width * height > MAX_PIXELS) {
            throw new IOException("이미지가 너무 큽니다. 최대 1,677만 화소까지 미리 봅니다.");
        }
        return new JSONObject()
            .put("mime", mime)
            .put("width", width)
            .put("height", height);
    }

    static JSONObject read(SshConnection connection, String value,
                           String base, Request request,
                           BooleanSupplier active) throws Exception {
        // Validated before the try, so a bad extension is thrown without the endpoint and path
        // details added below.
        String path = inputPath(value);
        String resolvedPath = null;
        check(request, active);
        ChannelSftp sftpChannel = null;
        try {
            sftpChannel = connection.openSftp();
            check(request, active);
            NativeFileDownload.Resolved resolved =
                NativeFileDownload.resolve(
                    path,
                    base,
                    connection.remoteShell(),
                    sftpChannel.getHome(),
                    () -> connection.api("pane", "current")
                        .getJSONObject("pane")
                        .optString("foreground_cwd")
                );
            // A missing base is a normal JSON reply carrying the message, not an error.
            if (resolved.needsBase) {
                return new JSONObject()
                    .put("needsBase", true)
                    .put("message", resolved.message);
            }
            resolvedPath = resolved.path;

            check(request, active);
            SftpATTRS attributes = sftpChannel.lstat(resolvedPath);
            if (!attributes.isReg() || attributes.isLink()) {
                throw new IOException("심볼릭 링크가 아닌 일반 이미지 파일만 열 수 있습니다.");
            }
            if (attributes.getSize() < 1 || attributes.getSize() > MAX_BYTES) {
                throw new IOException("이미지는 최대 20 MiB까지 미리 봅니다.");
            }
            // The initial capacity is at most 64 KiB; the buffer grows as data arrives.
            ByteArrayOutputStream output = new ByteArrayOutputStream(
                (int) Math.min(attributes.getSize(), 64 * 1024)
            );
            try (InputStream input = sftpChannel.get(resolvedPath)) {
                byte[] buffer = new byte[64 * 1024];
                while (true) {
                    // Only the 20 MiB cap is enforced here, not the stat size, so the bytes that
                    // inspect validates are what was actually read.
                    int read = input.read(buffer);
                    if (read < 0) break;
                    check(request, active);
                    if (output.size() + read > MAX_BYTES) {
                        throw new IOException("이미지는 최대 20 MiB까지 미리 봅니다.");
                    }
                    output.write(buffer, 0, read);
                }
            }
            check(request, active);
            byte[] bytes = output.toByteArray();
            JSONObject image = inspect(bytes);
            check(request, active);
            // Gives e.g. "data:image/png;base64,..." using the MIME type that inspect detected.
            return image.put("path", resolvedPath)
                .put("dataUrl",
                    "data:" + image.getString("mime")
                        + ";base64,"
                        + Base64.getEncoder()
                            .encodeToString(bytes));
        } catch (Exception error) {
            // Once cancelled or inactive, any failure is reported with the cancellation message.
            if (request.cancelled.get() || !active.getAsBoolean()) {
                throw new IOException(
                    "이미지 미리보기가 취소되었거나 서버 연결이 변경되었습니다.");
            }
            // SFTP failures include the SftpException status id.
            String message = error instanceof SftpException s
                ? "SFTP 오류 " + s.id + ": " + s.getMessage()
                : error.getMessage();
            throw new IOException(
                message
                    + "\n서버: " + connection.serverEndpoint()
                    + "\n요청 경로: " + path
                    + "\n해석 경로: " + (
                        resolvedPath == null
                            ? "확정하지 못함"
                            : resolvedPath
                    )
            );
        } finally {
            // Runs on every exit, including the needs-base return.
            if (sftpChannel != null) sftpChannel.disconnect();
        }
    }
}
