package com.lansato.bleadmin.data;

/**
 * Frame commands. A frame carries one command byte, so each command is matched on its first byte.
 */
public class CmdID {
    /** App to door: the encrypted 16-character random code (second round). */
    public static final byte[] SEND_GET_KEY_2 = {0x02};
    /** App to door: the encrypted third-round check, before a rename. */
    public static final byte[] SEND_GET_KEY_3 = {0x03};
    /** Door to app: the encrypted check, third-round seed and door id. */
    public static final byte[] SEND_GET_DATA = {0x04};
    /** App to door: the encrypted new name; door to app: 0 renamed, 1 refused. */
    public static final byte[] SEND_GET_NAME = {0x05};
    /** App to door: the encrypted third-round check asking for the door's data; door to app: 64-byte data frames. */
    public static final byte[] SEND_GET_COLL = {0x06};
    /** Door to app: 96-byte data frames. */
    public static final byte[] SEND_GET_COLL1 = {0x07};
}
