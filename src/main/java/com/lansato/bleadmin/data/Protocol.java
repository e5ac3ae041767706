package com.lansato.bleadmin.data;

/**
 * One frame's command and data, made into bytes by ProtocolAdapter.
 */
public class Protocol {
    private byte[] command;
    private byte[] datas;

    public byte[] getCommand() {
        return command;
    }

    public void setCommand(byte[] command) {
        this.command = command;
    }

    public byte[] getDatas() {
        return datas;
    }

    public void setDatas(byte[] datas) {
        this.datas = datas;
    }
}
