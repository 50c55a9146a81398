/*
 * Turns pasted private key text into bytes and registers them on a JSch client, decrypting the
 * identity with a passphrase only when the key is encrypted. Each failure surfaces as
 * IllegalArgumentException with a user-facing message.
 */
package com.raldetec.herdrconnect;

import com.jcraft.jsch.Identity;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** 입력 Private Key 텍스트를 UTF-8 바이트로 정규화하고 인증 identity를 등록한다. */
final class KeyMaterial {
    /**
     * 65,536 bytes, checked against both the raw input and the final byte form.
     */
    static final int LIMIT = 64 * 1024;

    static byte[] fromText(String input) {
        if (input == null || input.getBytes(StandardCharsets.UTF_8).length > LIMIT)
            throw new IllegalArgumentException("개인 키는 UTF-8 기준 64 KiB 이하여야 합니다.");
        // Only CRLF pairs become LF; a lone CR stays in place.
        String text = input.trim().replace("\r\n", "\n");
        // Checks the armor markers by text only; the key structure is parsed later, in
        // addIdentity.
        if (!text.startsWith("-----BEGIN ") || !text.contains("PRIVATE KEY-----")
                || !text.contains("-----END "))
            throw new IllegalArgumentException("BEGIN부터 END까지 개인 키 전체를 붙여넣으세요.");
        // The added newline can push the text past the limit: an untrimmed 65,536-byte key becomes
        // 65,537 bytes and is rejected.
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        if (bytes.length > LIMIT) throw new IllegalArgumentException("개인 키는 UTF-8 기준 64 KiB 이하여야 합니다.");
        return bytes;
    }

    static void addIdentity(JSch client, byte[] key, String secret) {
        try {
            // No passphrase is given at registration, so encrypted keys still register and are
            // decrypted below.
            client.addIdentity("selected-key", key, null, null);
        } catch (JSchException error) {
            throw new IllegalArgumentException("개인 키를 읽지 못했습니다. OPENSSH/PEM 개인 키 전체를 확인하세요.");
        }
        if (client.getIdentityRepository().getIdentities().isEmpty())
            throw new IllegalArgumentException("개인 키가 등록되지 않았습니다. 개인 키 전체를 다시 입력하세요.");
        Identity identity = client.getIdentityRepository().getIdentities().firstElement();
        // 암호화되지 않은 키는 암호가 필요 없으므로 비어 있어도 그대로 사용한다. 암호화된 키만 passphrase를 요구한다.
        if (!identity.isEncrypted()) return;
        // The secret must not be null.
        if (secret.isEmpty())
            throw new IllegalArgumentException("암호화된 개인 키입니다. '비밀번호 / 키 암호' 칸에 이 개인 키의 암호(passphrase)를 입력하세요. 서버 로그인 비밀번호와 다를 수 있습니다.");
        byte[] pass = secret.getBytes(StandardCharsets.UTF_8);
        try {
            // Failure means setPassphrase returned false or the key is still encrypted afterwards.
            if (!identity.setPassphrase(pass) || identity.isEncrypted())
                throw new IllegalArgumentException("개인 키 암호가 올바르지 않거나 키를 복호화할 수 없습니다. '비밀번호 / 키 암호' 칸의 passphrase를 확인하세요.");
        } catch (JSchException error) {
            throw new IllegalArgumentException("개인 키 암호가 올바르지 않거나 키를 복호화할 수 없습니다. '비밀번호 / 키 암호' 칸의 passphrase를 확인하세요.");
        } finally {
            Arrays.fill(pass, (byte) 0);
        }
    }
}
