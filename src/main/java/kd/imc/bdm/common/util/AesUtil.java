/*
 * Encrypts text with AES, using the 16-byte MD5 digest of the UTF-8 password as a 128-bit key for
 * any password length. The cipher bytes are returned as Base64. With ECB mode and no IV, equal
 * content and password always give equal output.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密：密钥为口令的MD5（128位），AES/ECB/PKCS5Padding，密文Base64编码
 */
public final class AesUtil {

    private AesUtil() {
    }

    public static String encrypt(String content, String password) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }
}
