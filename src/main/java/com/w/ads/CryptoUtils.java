/*
 * Decrypts AES in CBC mode with PKCS5 padding. The key length picks AES-128, 192 or 256, and the
 * IV must be 16 bytes; a wrong key or padding makes doFinal throw.
 */
package com.w.ads;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * Sixteen bytes, the IV length that CBC requires for AES.
     */
    public static final byte[] DEFAULT_IV = new byte[16];

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
