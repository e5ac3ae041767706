package com.lansato.bleadmin.util;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.regex.Pattern;

public class NumberByteUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * True for an address of the form name@domain.tld.
     */
    public static boolean checkEmail(String email) {
        return EMAIL.matcher(email).matches();
    }

    /**
     * Upper-case hex, two characters per byte: 8 bytes give 16 characters.
     */
    public static String bytes2string(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * Hex text back to bytes, read as UTF-8 text: "313233" gives "123".
     */
    public static String hexString2String(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 8 bytes, most significant first.
     */
    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    public static boolean compare(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * Bytes as upper-case hex pairs separated by spaces, for logs: "01 A0 FF".
     */
    public static String bytesPrintString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * 4 bytes, least significant first (the byte order of a C int in the structs).
     */
    public static byte[] int2bs(int value) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * Reverse of int2bs: the first 4 bytes, least significant first.
     */
    public static int bs2int(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (bytes[i] & 0xFF) << (8 * i);
        }
        return value;
    }
}
