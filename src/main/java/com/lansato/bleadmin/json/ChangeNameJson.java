/*
 * Holds a device's new name together with its identifiers and five capability flags, and
 * serializes them into a JSONObject for a rename request. Callers set the fields, then call
 * getJson. The string fields default to "" when null, while the int flags default to 0, which per
 * the field comments means the capability is not supported.
 */
package com.lansato.bleadmin.json;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNameJson {
    private String username;
    private String password;
    private String name; //名字
    private String doorId; //长度6 字符串
    private String devicetable_id;//3292, //设备id,devicetable的id
    private String sn;//"E76485616CCD", //sn
    /**
     * Each *_able flag is expected to be 0 or 1, but no range check is done, so any int set here
     * is sent as it is.
     */
    private int remote_able; //设备远程授权能力，0 不支、1 支持
    private int pwd_able; //设备密码授权能力，0 不支持、1 支持
    private int bt_able;//int 设备蓝牙授权能力，0 不支持、1 支持
    private int qrcode_able;//int 设备二维码授权能力，0 不支持、1 支持
    private int faceauth_able;//int 设备人脸授权能力，0 不支持、1 支持

    /**
     * Writes devicetable_id under the key "id", not under its own name, so renaming the field must
     * not change that key. Returns null only if a put throws JSONException.
     */
    public JSONObject getJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username == null ? "" : username);
            jsonObject.put("password", password == null ? "" : password);
            jsonObject.put("name", name == null ? "" : name);
            jsonObject.put("id", devicetable_id == null ? "" : devicetable_id);
            jsonObject.put("sn", sn == null ? "" : sn);
            // The five flags are sent as numbers, not strings, so an unset flag goes out as 0
            // rather than being left out. Setting only bt_able to 1 yields bt_able 1 and the other
            // four 0.
            jsonObject.put("bt_able", bt_able);
            jsonObject.put("qrcode_able", qrcode_able);
            jsonObject.put("pwd_able", pwd_able);
            jsonObject.put("remote_able", remote_able);
            jsonObject.put("faceauth_able", faceauth_able);


            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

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

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getRemote_able() {
        return remote_able;
    }

    public void setRemote_able(int remote_able) {
        this.remote_able = remote_able;
    }

    public int getPwd_able() {
        return pwd_able;
    }

    public void setPwd_able(int pwd_able) {
        this.pwd_able = pwd_able;
    }

    public int getFaceauth_able() {
        return faceauth_able;
    }

    public void setFaceauth_able(int faceauth_able) {
        this.faceauth_able = faceauth_able;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDoorId() {
        return doorId;
    }

    public void setDoorId(String doorId) {
        this.doorId = doorId;
    }
}
