/*
 * Holds one door record as plain fields, each with a getter and a setter, and no checks or
 * conversions. UploadedHelper copies it into and out of the columns of table_uploaded.
 */
package com.lansato.bleadmin.sql.map;

public class UploadedMap {
	private String doorId;
	private String doorName;
	/**
	 * Filled from the id column when read back; UploadedHelper.insert writes getDoorId() into that
	 * column instead of this value.
	 */
	private int id;
	private String addr;
	/**
	 * Stored in the addrtype column, whose name differs from this field only in letter case.
	 */
	private int addrType;
	private String note;
	private String gsMac;
	/**
	 * gsMac and sn, like doorId, are the keys that UploadedHelper.hadDoor and deleteAllDoors match
	 * rows by.
	 */
	private String sn;
	private int deviceId;
	/**
	 * These enable flags are plain ints, stored and read as given; nothing here restricts their
	 * range.
	 */
	private int qrcode_able; //是否使能二维码
	private int bt_able; //是否使能蓝牙
	private int remote_able; //是否使能远程开门
	private int faceauth_able;//是否使能人脸识别
	private int pwd_able;//是否使能密码开门
	/**
	 * Kept as a String and mapped to the deviceTable_id column, while deviceId is a separate int
	 * column.
	 */
	private String deivcetable_id;//设备表的id
	
	
	public String getDeivcetable_id() {
		return deivcetable_id;
	}
	public void setDeivcetable_id(String deivcetable_id) {
		this.deivcetable_id = deivcetable_id;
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
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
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
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}

}
