/*
 * Builds random 16-character strings from ASCII letters and digits. Each character is drawn on its
 * own from one Random that every call shares.
 */
package com.lansato.bleadmin.coder;

import java.util.Random;

public class StringRandom {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new Random();

    /** 16 random letters and digits. */
    public static String getStringRandom() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // CHARS holds 62 characters, so nextInt(62) gives an index from 0 to 61. Each position
            // is equally likely to be any letter or digit.
            builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return builder.toString();
    }
}
