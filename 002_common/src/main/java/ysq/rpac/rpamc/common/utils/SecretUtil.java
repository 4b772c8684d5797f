package ysq.rpac.rpamc.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * DES encryption of asset passwords: DES/ECB/PKCS5Padding over UTF-8 text, Base64 output. The
 * key is the system property rpamc.secret.key, or DEFAULT_KEY when it is not set; its first 8
 * UTF-8 bytes are used (shorter keys are padded with zero bytes).
 */
public class SecretUtil {

    private static Log log = LogFactory.getLog(SecretUtil.class);

    private static final String KEY_PROPERTY = "rpamc.secret.key";

    private static final String DEFAULT_KEY = "rpamc#01";

    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

    private SecretUtil() {
    }

    public static String desEncrypt(String plain) {
        if (plain == null) {
            // Null passes through unchanged. An empty string is still encrypted into one padding
            // block.
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey());
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Output length is a whole number of 8-byte blocks in Base64. For example, 10 UTF-8
            // bytes become 16 bytes, which encode to 24 characters.
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (GeneralSecurityException e) {
            log.error("DES加密失败：" + e.getMessage());
            // Only the message is logged, and the KDException thrown does not carry the original
            // exception.
            throw new KDException("加密失败");
        }
    }

    public static String desDecrypt(String cipherText) {
        if (cipherText == null) {
            return null;
        }
        // Blank input returns "" without touching the cipher.
        if (StringUtils.isBlank(cipherText)) {
            return "";
        }
        try {
            byte[] encrypted = Base64.getDecoder().decode(cipherText.trim());
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey());
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.error("DES解密失败：" + e.getMessage());
            throw new KDException("解密失败");
        }
    }

    private static SecretKey secretKey() throws GeneralSecurityException {
        // The property is read on every call. Changing it means text encrypted under the earlier
        // key will no longer decrypt.
        String key = System.getProperty(KEY_PROPERTY);
        if (StringUtils.isBlank(key)) {
            key = DEFAULT_KEY;
        }
        // The key is cut or zero-padded to exactly 8 bytes, counted in UTF-8 bytes rather than
        // characters.
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), DESKeySpec.DES_KEY_LEN);
        return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes));
    }
}
