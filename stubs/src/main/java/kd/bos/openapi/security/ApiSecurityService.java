// Stand-in for the host platform: OpenAPI request signing (kd.bos.openapi.security); HMAC-SHA256 in Base64.
package kd.bos.openapi.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.openapi.security.model.SignInfoDto;

public class ApiSecurityService {

    /**
     * Base64 of HMAC-SHA256, keyed with the UTF-8 bytes of key, over signSource(info).
     */
    public String signingBySha256(String key, SignInfoDto info) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("signing key is empty");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sign = mac.doFinal(signSource(info).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sign);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The signed text: thirdAppNumber, accountId, authType, dateTime, signatureNonce and content,
     * in that order, joined by newlines (a missing field is empty).
     */
    public static String signSource(SignInfoDto info) {
        return String.join("\n", text(info.getThirdAppNumber()), text(info.getAccountId()), text(info.getAuthType()),
                text(info.getDateTime()), text(info.getSignatureNonce()), text(info.getContent()));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
