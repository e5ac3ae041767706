package com.lansato.bleadmin.coder;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on 16-byte blocks (ECB, no padding) with a 16-byte key shared with the doors: 16 bytes in
 * give 16 out. encrypt zero-pads a shorter input to the next whole block. Both give null on
 * failure. The callers name no key; KEY is a placeholder value.
 */
public class AESCoder {
    private static final byte[] KEY = "0123456789ABCDEF".getBytes();

    public static byte[] encrypt(byte[] data) {
        int length = (data.length + 15) / 16 * 16;
        return doFinal(Cipher.ENCRYPT_MODE, Arrays.copyOf(data, length));
    }

    public static byte[] desEncrypt(byte[] data) {
        return doFinal(Cipher.DECRYPT_MODE, data);
    }

    private static byte[] doFinal(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
