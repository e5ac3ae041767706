/*
 * Builds the request that binds a device ID, sending username, verificationCode and deviceID, each
 * as "" when unset.
 */
package com.lansato.bleadmin.json;

import org.json.JSONException;
import org.json.JSONObject;

public class SetDeviceIDJson {
    private String username; //用户名，通过LoginManageUser接口得到
    private String verificationCode;//string 何设备验证码相同即可
    private String deviceID; //常规设备 deviceID=sn码
    //                        GG3、4、5、10key 及 G3、G4、G5 M1 卡 key deviceID=板子前38位 sn 码前 19 位

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * The object is created before the try, but the method still returns null if a put throws
     * JSONException, so callers must check. deviceID is sent exactly as set, so any cutting of the
     * sn code to the length the field comment gives is up to the caller.
     */
    public JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username == null ? "" : username);
            jsonObject.put("verificationCode", verificationCode == null ? "" : verificationCode);
            jsonObject.put("deviceID", deviceID == null ? "" : deviceID);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
