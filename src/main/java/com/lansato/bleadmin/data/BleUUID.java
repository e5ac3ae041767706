package com.lansato.bleadmin.data;

import java.util.UUID;

/**
 * The door's GATT service and its two characteristics: the app writes frames to the write
 * characteristic and the door answers on the notify characteristic.
 */
public class BleUUID {
    public static final UUID WRT_SERVICE_UUID = UUID.fromString("5a6b0001-3c2d-4e1f-9a8b-7c6d5e4f3a2b");
    public static final UUID CHAR_WRITE_UUID = UUID.fromString("5a6b0002-3c2d-4e1f-9a8b-7c6d5e4f3a2b");
    public static final UUID CHAR_NOTIFY_UUID = UUID.fromString("5a6b0003-3c2d-4e1f-9a8b-7c6d5e4f3a2b");
}
