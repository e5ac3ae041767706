/*
 * Carries one authorization's display values for a list row: a serial number, name, door count,
 * address, validity window, effective flag, view type, remark and a timestamp. Everything is
 * stored as given and nothing is computed or checked. Because an int starts at 0, effective reads
 * as expired until it is set, and type reads as view type 0.
 */
package com.lansato.bleadmin.ui.fragment.adapter.item;

/**
 * Row data for AuthAdapter. Times are epoch milliseconds; effective 0 is expired, any other
 * value effective; type is the row's view type, 0 or 1.
 */
public class AuthAdapterItem {
    private String serialNumber;
    private String name;
    /**
     * A count held as given; it is not derived from any door list here.
     */
    private int doorNum;
    private int addrType;
    private String addr;
    /**
     * Nothing here keeps startTime before endTime.
     */
    private long startTime;
    private long endTime;
    private int effective;
    private int type;
    private String remark;
    /**
     * A timestamp kept separate from the validity window given by startTime and endTime.
     */
    private long time;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDoorNum() {
        return doorNum;
    }

    public void setDoorNum(int doorNum) {
        this.doorNum = doorNum;
    }

    public int getAddrType() {
        return addrType;
    }

    public void setAddrType(int addrType) {
        this.addrType = addrType;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getEffective() {
        return effective;
    }

    public void setEffective(int effective) {
        this.effective = effective;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
