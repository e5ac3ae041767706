/*
 * Holds one device's record for an update request: its MAC, door id and keys, display name, note,
 * contact address with its type, gateway id and serial number. It has no JSON logic of its own.
 * UpdateDeviceJson reads it through the getters and writes each value under a key, renaming gsMac
 * to "gs_mac".
 */
package com.lansato.bleadmin.json;

public class UpdateDeviceBean {
    private String mac; //設備的mac
    private String doorId; //門门ID
    private String doorKey; //門的KEY
    private String bluetoothKey; //设备蓝牙通信key
    private String sha1; //设备加密传输密钥，DES 密钥
    private String note; //说明
    private String name; //名字
    private String addr; //addrType=2 手机号码；addrType=3 邮件地址
    /**
     * Because this is an int, an unset value is 0 rather than null, and UpdateDeviceJson sends it
     * as the string "0". The field comment lists 2 for a phone number and 3 for an email address.
     */
    private int addrType; //2 手机号码 3 郵件地址
    private String gsMac; //“gs_mac”: “”,设备ID，网关类设备必填
    private String sn; //“sn”: “xxxx”,

    public String getGsMac() {
        return gsMac;
    }

    public void setGsMac(String gsMac) {
        this.gsMac = gsMac;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }


    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setDoorId(String doorId) {
        this.doorId = doorId;
    }

    public void setDoorKey(String doorKey) {
        this.doorKey = doorKey;
    }

    public void setBluetoothKey(String bluetoothKey) {
        this.bluetoothKey = bluetoothKey;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAddrType() {
        return addrType;
    }

    public void setAddrType(int addrType) {
        this.addrType = addrType;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getMac() {
        return mac;
    }

    public String getDoorId() {
        return doorId;
    }

    public String getDoorKey() {
        return doorKey;
    }

    public String getBluetoothKey() {
        return bluetoothKey;
    }

    public String getSha1() {
        return sha1;
    }

    public String getNote() {
        return note;
    }

    public String getName() {
        return name;
    }

    public String getAddr() {
        return addr;
    }
}
