/*
 * Remembers one SSH host key fingerprint per endpoint in private shared preferences and decides
 * whether an incoming key is new, matching, or changed. saveIfUnchanged acts as a compare-and-set:
 * it writes only when the stored value is still what the caller last saw, with the check and the
 * write done under one lock.
 */
package com.raldetec.herdrconnect;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

final class TrustedHosts {
    enum Decision { FIRST_CONNECTION, TRUSTED, CHANGED }

    /**
     * Static so every instance, each with its own preferences handle, serializes on the same lock.
     */
    private static final Object LOCK = new Object();

    private final SharedPreferences prefs;

    TrustedHosts(Context context) {
        prefs = context.getSharedPreferences("trusted_host_keys", Context.MODE_PRIVATE);
    }

    /**
     * Normalizes to a key, e.g. " Example.com " with port 22 becomes "[example.com]:22".
     */
    static String endpoint(String host, int port) {
        String clean = host.trim().toLowerCase(Locale.ROOT);
        if (clean.isEmpty() || port < 1 || port > 65535) {
            throw new IllegalArgumentException("SSH 서버 주소가 올바르지 않습니다.");
        }
        return "[" + clean + "]:" + port;
    }

    static Decision decision(String saved, String incoming) {
        if (saved == null) {
            return Decision.FIRST_CONNECTION;
        }
        return saved.equals(incoming)
                ? Decision.TRUSTED
                : Decision.CHANGED;
    }

    /**
     * True when the stored value already equals the incoming one, or still equals the expected
     * one; two nulls count as equal, which allows a first save.
     */
    static boolean canUpdate(
            String expected, String current, String incoming) {
        return Objects.equals(current, incoming)
                || Objects.equals(expected, current);
    }

    String get(String endpoint) {
        synchronized (LOCK) {
            return prefs.getString(endpoint, null);
        }
    }

    boolean saveIfUnchanged(
            String endpoint,
            String expected,
            String fingerprint) throws IOException {
        if (!fingerprint.matches("SHA256:[A-Za-z0-9+/]{43}")) {
            throw new IOException("서버 키 지문 형식이 올바르지 않습니다.");
        }
        synchronized (LOCK) {
            String current = prefs.getString(endpoint, null);
            if (!canUpdate(expected, current, fingerprint)) {
                return false;
            }
            if (Objects.equals(current, fingerprint)) {
                return true;
            }
            if (!prefs.edit().putString(endpoint, fingerprint).commit()) {
                throw new IOException("서버 키 신뢰 정보를 저장하지 못했습니다.");
            }
            return true;
        }
    }
}
