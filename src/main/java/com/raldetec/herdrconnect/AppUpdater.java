package com.raldetec.herdrconnect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Fetches the update manifest and downloads the APK it names, checking its size and SHA-256. */
final class AppUpdater {
    static final long MAX_APK = 200L * 1024 * 1024;
    private static final int MAX_MANIFEST = 64 * 1024;

    interface Transport { InputStream open(URI uri) throws IOException; }

    interface Progress { void update(long bytes, long total); }

    static final class Manifest {
        final String version;
        final URI url;
        final long bytes;
        final String sha256;

        Manifest(String version, URI url, long bytes, String sha256) {
            this.version = version; this.url = url; this.bytes = bytes; this.sha256 = sha256;
        }
    }

    /**
     * Plain HTTPS GET; any other scheme or a status other than 200 fails, and a server that can't
     * be reached is named as such, its cause after it.
     */
    static Transport httpsTransport() {
        return uri -> {
            if (!"https".equals(uri.getScheme())) throw new IOException("업데이트는 HTTPS로만 받을 수 있습니다.");
            HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setInstanceFollowRedirects(false);
            int status;
            try {
                status = connection.getResponseCode();
            } catch (IOException error) {
                throw new IOException("업데이트 서버에 연결하지 못했습니다: " + error.getMessage(), error);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("업데이트 서버 응답 오류 (" + status + ")");
            }
            return connection.getInputStream();
        };
    }

    static Manifest fetchManifest(Transport transport, URI uri) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = transport.open(uri)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) >= 0; ) {
                if (body.size() + read > MAX_MANIFEST) throw new IOException("업데이트 정보가 너무 큽니다.");
                body.write(buffer, 0, read);
            }
        }
        JSONObject json = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
        String version = json.getString("version");
        URI url = URI.create(json.getString("url"));
        long bytes = json.getLong("bytes");
        String sha256 = json.getString("sha256").toLowerCase(Locale.ROOT);
        if (!version.matches("\\d{1,6}\\.\\d{1,6}\\.\\d{1,6}") || !"https".equals(url.getScheme())
                || bytes < 1 || bytes > MAX_APK || !sha256.matches("[0-9a-f]{64}")) {
            throw new IOException("업데이트 정보가 올바르지 않습니다.");
        }
        return new Manifest(version, url, bytes, sha256);
    }

    /** Compares dotted numeric versions part by part; a missing part counts as 0. */
    static boolean isNewer(String candidate, String current) {
        String[] next = candidate.split("\\."), now = current.split("\\.");
        for (int i = 0; i < Math.max(next.length, now.length); i++) {
            long a = i < next.length ? number(next[i]) : 0, b = i < now.length ? number(now[i]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    private static long number(String part) {
        try { return Long.parseLong(part.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Writes Herdr-Connect-Android-VERSION.apk into dir. A cancelled, short, long or mismatching
     * download leaves no file behind and throws.
     */
    static File downloadApk(Transport transport, Manifest manifest, File dir, AtomicBoolean cancelled,
            Progress progress) throws Exception {
        String name = "Herdr-Connect-Android-" + manifest.version + ".apk";
        if (!UpdateFileProvider.APK_NAME.matcher(name).matches()) throw new IOException("업데이트 버전이 올바르지 않습니다.");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("업데이트 폴더를 만들 수 없습니다.");
        File target = new File(dir, name), part = new File(dir, name + ".part");
        boolean done = false;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = transport.open(manifest.url); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65_536];
                for (int read; (read = in.read(buffer)) >= 0; ) {
                    if (cancelled.get()) throw new IOException("업데이트 다운로드를 취소했습니다.");
                    total += read;
                    if (total > manifest.bytes) throw new IOException("업데이트 파일 크기가 다릅니다.");
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                    progress.update(total, manifest.bytes);
                }
            }
            if (cancelled.get()) throw new IOException("업데이트 다운로드를 취소했습니다.");
            if (total != manifest.bytes) throw new IOException("업데이트 파일 크기가 다릅니다.");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            if (!hex.toString().equals(manifest.sha256)) throw new IOException("업데이트 파일의 SHA-256이 일치하지 않습니다.");
            if (target.exists() && !target.delete() || !part.renameTo(target)) throw new IOException("업데이트 파일을 저장하지 못했습니다.");
            done = true;
            return target;
        } finally {
            part.delete();
            if (!done) target.delete();
        }
    }
}
