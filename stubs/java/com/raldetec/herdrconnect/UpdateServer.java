package com.raldetec.herdrconnect;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's update server, https://updates.example: serves /latest.json, a manifest
 * computed from the APK it is given when it starts (version from the file name, its size and
 * SHA-256), and the APK itself, read anew on each request, over HTTPS with a self-signed key.
 * The JVM finds it through a hosts file and a trust store (stubs/update-server).
 */
public final class UpdateServer implements AutoCloseable {
    private static final Pattern NAME = Pattern.compile("Herdr-Connect-Android-(\\d+\\.\\d+\\.\\d+)\\.apk");
    private final HttpsServer server;

    public UpdateServer(Path apk, Path keyStore, int port) throws Exception {
        String name = apk.getFileName().toString();
        Matcher version = NAME.matcher(name);
        if (!version.matches()) throw new IllegalArgumentException("APK name must be Herdr-Connect-Android-X.Y.Z.apk");
        byte[] bytes = Files.readAllBytes(apk);
        String manifest = "{\"version\":\"" + version.group(1) + "\",\"url\":\"https://updates.example/" + name
                + "\",\"bytes\":" + bytes.length + ",\"sha256\":\""
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)) + "\"}";
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/latest.json") ? manifest.getBytes(StandardCharsets.UTF_8)
                    : path.equals("/" + name) ? Files.readAllBytes(apk) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
    }

    @Override public void close() { server.stop(0); }

    /** java UpdateServer APK KEYSTORE [PORT]: serves until stopped. */
    public static void main(String[] args) throws Exception {
        new UpdateServer(Path.of(args[0]), Path.of(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 443);
        System.out.println("update server: https://updates.example/latest.json serving " + args[0]);
    }
}
