/*
 * Turns asset passwords into storable text and back. desEncrypt draws a fresh IV on every call,
 * encrypts, and returns Base64 of the IV followed by the ciphertext with its 16-byte GCM tag;
 * desDecrypt splits that same layout. Both derive the key on every call through secretKey, so a
 * change of the system property takes effect at once, and text written under the old key then
 * fails to decrypt. Failures are logged and rethrown as KDException with a fixed message.
 */
package ysq.rpac.rpamc.common.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Encryption of asset passwords: AES/GCM/NoPadding over UTF-8 text with a random 12-byte IV,
 * Base64 of the IV followed by the cipher text. The key is the SHA-256 hash of the system property
 * rpamc.secret.key, or of DEFAULT_KEY when it is not set.
 */
public class SecretUtil {

    private static Log log = LogFactory.getLog(SecretUtil.class);

    private static final String KEY_PROPERTY = "rpamc.secret.key";

    private static final String DEFAULT_KEY = "rpamc#01";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * This constant also splits the decoded text in desDecrypt, so changing it would make stored
     * values unreadable.
     */
    private static final int IV_LENGTH = 12;

    private SecretUtil() {
    }

    public static String desEncrypt(String plain) {
        // Null passes through as null, so optional values need no check by callers.
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV per call makes equal passwords encrypt to different text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // 128 is the GCM tag length in bits, and doFinal appends the tag to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // For s3cr3t: 6 UTF-8 bytes become 22 after doFinal, adding the IV gives 34 bytes, and
            // Base64 turns those into 48 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            log.error("AES加密失败：" + e.getMessage());
            throw new KDException("加密失败");
        }
    }

    public static String desDecrypt(String cipherText) {
        if (cipherText == null) {
            return null;
        }
        // Blank input such as spaces returns an empty string instead of failing.
        if (StringUtils.isBlank(cipherText)) {
            return "";
        }
        try {
            // trim tolerates surrounding whitespace. Malformed Base64 throws
            // IllegalArgumentException, which the catch below handles.
            byte[] encrypted = Base64.getDecoder().decode(cipherText.trim());
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read from the first 12 decoded bytes, and the rest is ciphertext plus tag.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, encrypted, 0, IV_LENGTH));
            // A wrong key or altered text fails the tag check, which throws a
            // GeneralSecurityException.
            return new String(cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.error("AES解密失败：" + e.getMessage());
            throw new KDException("解密失败");
        }
    }

    private static SecretKey secretKey() throws GeneralSecurityException {
        String key = System.getProperty(KEY_PROPERTY);
        if (StringUtils.isBlank(key)) {
            key = DEFAULT_KEY;
        }
        // SHA-256 yields 32 bytes whatever the property's length, so the key is always 256-bit
        // AES.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(keyBytes, "AES");
    }
}
