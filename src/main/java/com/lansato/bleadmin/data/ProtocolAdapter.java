package com.lansato.bleadmin.data;

/**
 * Frame: byte 0 the head, byte 1 the whole frame's length, byte 2 the command, then the data.
 */
public class ProtocolAdapter {
    private static final byte HEAD = (byte) 0xAA;

    public static byte[] buildDatas(Protocol protocol) {
        byte[] datas = protocol.getDatas() == null ? new byte[0] : protocol.getDatas();
        byte[] frame = new byte[3 + datas.length];
        frame[0] = HEAD;
        frame[1] = (byte) frame.length;
        frame[2] = protocol.getCommand()[0];
        System.arraycopy(datas, 0, frame, 3, datas.length);
        return frame;
    }
}
