/*
 * CaptureActivity fills this from a scanned code and the form, and CollHelper fills it when
 * reading rows. For a door collected by QR, one of gs_mac and sn receives the code and the other
 * an empty string.
 */
package com.lansato.bleadmin.sql.map;

/**
 * Plain holder for one table_coll row (a collected door). CollHelper reads and writes each field
 * under the column of nearly the same name.
 */
public class CollMap {
    /**
     * The door's own mac, kept apart from gs_mac; CaptureActivity leaves it unset, so it stays
     * null.
     */
    private String mac;
    private String doorId; //16 hex characters
    private String doorkey;
    private String bluetoothKey;
    private String note;
    /**
     * The door name entered in the collection form.
     */
    private String name;
    private int addrType; //1 家庭 2 公司 3 其他
    /**
     * The address text; its kind is given by addrType.
     */
    private String addr;
    private String sha1;
    private String gs_mac; //网关mac, 12 hex characters
    /**
     * The door's serial number. For a door collected by QR it is empty when gs_mac holds the code,
     * and it holds the code when gs_mac is empty.
     */
    private String sn;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDoorId() {
        return doorId;
    }

    public void setDoorId(String doorId) {
        this.doorId = doorId;
    }

    public String getDoorkey() {
        return doorkey;
    }

    public void setDoorkey(String doorkey) {
        this.doorkey = doorkey;
    }

    public String getBluetoothKey() {
        return bluetoothKey;
    }

    public void setBluetoothKey(String bluetoothKey) {
        this.bluetoothKey = bluetoothKey;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getName() {
        return name;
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

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getGs_mac() {
        return gs_mac;
    }

    public void setGs_mac(String gs_mac) {
        this.gs_mac = gs_mac;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
