/*
 * Carries one authorization's values between the table and the screens through getter and setter
 * pairs. It does no checking or conversion, so any field stays null or zero until it is set.
 */
package com.lansato.bleadmin.sql.map;

/**
 * Plain holder for one table_auth row. Times are epoch milliseconds.
 */
public class AuthMap {
    private String serialNumber;
    private String authName;
    private String doorId;
    /**
     * Together with endTime this bounds the validity window; nothing here keeps the start before
     * the end.
     */
    private long startTime;
    private long endTime;
    private String remark;
    /**
     * An unchecked int, stored as given.
     */
    private int addrType;
    private String addr;
    /**
     * Stored as given; no values are defined or checked here.
     */
    private int status;
    private String ownerName;
    private String ownerUsername;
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

    public String getAuthName() {
        return authName;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    public String getDoorId() {
        return doorId;
    }

    public void setDoorId(String doorId) {
        this.doorId = doorId;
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
