/*
 * Checks that SecretUtil encryption reverses exactly for mixed ASCII and Chinese text, and that
 * two encryptions of one password differ.
 */
package ysq.rpac.rpamc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import ysq.rpac.rpamc.common.utils.SecretUtil;

class SecretUtilTest {

    @Test
    void assetPasswordRoundTrips() {
        String cipher = SecretUtil.desEncrypt("s3cr3t-密码");
        assertNotEquals("s3cr3t-密码", cipher);
        assertEquals("s3cr3t-密码", SecretUtil.desDecrypt(cipher));
        // equal passwords are not stored as equal text
        assertNotEquals(cipher, SecretUtil.desEncrypt("s3cr3t-密码"));
    }
}
