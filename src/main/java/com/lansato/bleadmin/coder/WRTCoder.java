package com.lansato.bleadmin.coder;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * Handshake checks: a CRC32 over the round's random text followed by the round's key.
 */
public class WRTCoder {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Second round: the app's random code and KEY_2. */
    public static long Math2B(String random, String key) {
        return crc32(random, key);
    }

    /** Third round: the door's seed and KEY_3. */
    public static long Math3B(String random, String key) {
        return crc32(random, key);
    }

    private static long crc32(String random, String key) {
        CRC32 crc32 = new CRC32();
        crc32.update(random.getBytes(UTF_8));
        crc32.update(key.getBytes(UTF_8));
        return crc32.getValue();
    }
}
