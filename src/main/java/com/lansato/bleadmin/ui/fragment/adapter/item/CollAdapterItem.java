/*
 * Holds the data for one row of CollAdapter as plain fields with getters and setters, with no
 * validation or derived values. CollAdapter reads only the name, address type, address, note, SN
 * and the two boolean flags. The identifiers, MAC string and the five int flags are stored and
 * returned unchanged for other code to use.
 */
package com.lansato.bleadmin.ui.fragment.adapter.item;

public class CollAdapterItem {
    /**
     * Both flags start false, so a new item's checkbox is hidden and unchecked until the setters
     * change them.
     */
    private boolean isShow;
    private boolean isChecked;
    private int id;
    private String doorId;
    private String devicetable_id;

    /**
     * These strings start as null; TextView shows a null name as empty, while CollAdapter's
     * prefixed lines would read "地址:null" for an unset address.
     */
    private String tvName;
    /**
     * Defaults to 0, which CollAdapter shows as other.
     */
    private int tvAddressType;
    private String tvAddress;
    private String tvNote;

    private String sn;

    /**
     * Not read by CollAdapter; kept with the item so the row can be tied back to its device.
     */
    private int deviceId;
    private String gsMac;

    /**
     * Stored as ints, so any value is accepted and returned as given; nothing here limits them to
     * 0 or 1.
     */
    private int bt_able;
    private int qrcode_able;
    private int pwd_able;
    private int remote_able;
    private int faceauth_able;

    public String getDevicetable_id() {
        return devicetable_id;
    }

    public void setDevicetable_id(String devicetable_id) {
        this.devicetable_id = devicetable_id;
    }

    public int getQrcode_able() {
        return qrcode_able;
    }

    public void setQrcode_able(int qrcode_able) {
        this.qrcode_able = qrcode_able;
    }

    public int getBt_able() {
        return bt_able;
    }

    public void setBt_able(int bt_able) {
        this.bt_able = bt_able;
    }

    public int getPwd_able() {
        return pwd_able;
    }

    public void setPwd_able(int pwd_able) {
        this.pwd_able = pwd_able;
    }

    public int getRemote_able() {
        return remote_able;
    }

    public void setRemote_able(int remote_able) {
        this.remote_able = remote_able;
    }

    public int getFaceauth_able() {
        return faceauth_able;
    }

    public void setFaceauth_able(int faceauth_able) {
        this.faceauth_able = faceauth_able;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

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

    public String getTvName() {
        return tvName;
    }

    public void setTvName(String tvName) {
        this.tvName = tvName;
    }

    public int getTvAddressType() {
        return tvAddressType;
    }

    public void setTvAddressType(int tvAddressType) {
        this.tvAddressType = tvAddressType;
    }

    public String getTvAddress() {
        return tvAddress;
    }

    public void setTvAddress(String tvAddress) {
        this.tvAddress = tvAddress;
    }

    public String getTvNote() {
        return tvNote;
    }

    public void setTvNote(String tvNote) {
        this.tvNote = tvNote;
    }

    public boolean isShow() {
        return isShow;
    }

    /**
     * The setter is named setShow but writes the isShow flag that controls the checkbox's
     * visibility.
     */
    public void setShow(boolean show) {
        isShow = show;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
