/*
 * Holds one door's id, display name, address, address type, note and sn for a child row.
 * GroupAdapter shows only the name, the address and the sn.
 */
package com.lansato.bleadmin.ui.fragment.adapter.item;

/**
 * One door of a group in GroupAdapter.
 */
public class ChildItem {
    /**
     * An int id kept apart from the string doorId.
     */
    private int id;
    private String doorId;
    private String doorName;
    private String addr;
    private int addrType;
    private String note;
    /**
     * Shown after "SN:", so "A01" displays as "SN:A01".
     */
    private String sn;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDoorId() {
        return doorId;
    }

    public void setDoorId(String doorId) {
        this.doorId = doorId;
    }

    public String getDoorName() {
        return doorName;
    }

    public void setDoorName(String doorName) {
        this.doorName = doorName;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public int getAddrType() {
        return addrType;
    }

    public void setAddrType(int addrType) {
        this.addrType = addrType;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
