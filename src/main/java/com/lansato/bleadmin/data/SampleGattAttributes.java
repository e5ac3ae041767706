package com.lansato.bleadmin.data;

public class SampleGattAttributes {
    /** The Client Characteristic Configuration descriptor (0x2902). */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
