package com.lansato.bleadmin.util;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Reads a BLE advert's AD structures: each is [length][type][length - 1 bytes of data], and a
 * length of 0 ends the list.
 */
public class ScannerServiceParser {
    private static final int INCOMPLETE_128_BIT_UUIDS = 0x06;
    private static final int COMPLETE_128_BIT_UUIDS = 0x07;
    private static final int SHORTENED_LOCAL_NAME = 0x08;
    private static final int COMPLETE_LOCAL_NAME = 0x09;

    /**
     * The advert's local name (complete or shortened) in the given charset, or "" when it has
     * none.
     */
    public static String decodeDeviceName(byte[] scanRecord, String charset) {
        int index = 0;
        while (index < scanRecord.length - 1) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            if (type == COMPLETE_LOCAL_NAME || type == SHORTENED_LOCAL_NAME) {
                try {
                    return new String(scanRecord, index + 2, length - 1, charset);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return "";
                }
            }
            index += length + 1;
        }
        return "";
    }

    /**
     * True when a list of 128-bit service UUIDs in the advert holds uuid. Each UUID is sent least
     * significant byte first.
     */
    public static boolean decodeDeviceAdvData(byte[] scanRecord, UUID uuid) {
        int index = 0;
        while (index < scanRecord.length - 1) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            if (type == INCOMPLETE_128_BIT_UUIDS || type == COMPLETE_128_BIT_UUIDS) {
                for (int start = index + 2; start + 16 <= index + length + 1; start += 16) {
                    if (decodeUuid128(scanRecord, start).equals(uuid)) {
                        return true;
                    }
                }
            }
            index += length + 1;
        }
        return false;
    }

    private static UUID decodeUuid128(byte[] data, int start) {
        long msb = 0;
        long lsb = 0;
        for (int i = 15; i >= 8; i--) {
            msb = (msb << 8) | (data[start + i] & 0xFF);
        }
        for (int i = 7; i >= 0; i--) {
            lsb = (lsb << 8) | (data[start + i] & 0xFF);
        }
        return new UUID(msb, lsb);
    }
}
