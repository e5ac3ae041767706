/*
 * Collects the fields of an authorization request as strings and turns them into a flat JSONObject
 * for sending. Callers fill it through the setters, then call getJson; every key is always
 * written, so the server sees the same ten keys whether or not a field was set.
 */
package com.lansato.bleadmin.json;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyAuthJson {
    private String username;
    private String password;
    private String doorIds; //門ID
    private String owner; //授權碼所有人
    /**
     * startTime and endTime are passed through unchanged; nothing here checks the yyyyMMdd form or
     * that the start comes before the end.
     */
    private String startTime; //授權開始時間 yyyyMMdd
    private String endTime; //授權結束時間 yyyyMMdd
    private String remark; //Note
    private String addrType; //2 手機號碼 3 郵件地址
    private String addr; //addrType=2 手機號碼; addrType=3 郵件地址
    private String ids; //String 要恢復的授權碼 ID 集

    /**
     * Replaces each unset (null) string field with "" so the key is present with an empty value
     * rather than left out. Returns null only when a put throws JSONException, so callers must
     * check the result before using it.
     */
    public JSONObject getJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username == null ? "" : username);
            jsonObject.put("password", password == null ? "" : password);
            jsonObject.put("doorIds", doorIds == null ? "" : doorIds);
            jsonObject.put("owner", owner == null ? "" : owner);
            jsonObject.put("startTime", startTime == null ? "" : startTime);
            jsonObject.put("endTime", endTime == null ? "" : endTime);
            jsonObject.put("remark", remark == null ? "" : remark);
            // addrType is the one field with a non-empty default: when unset it is sent as "3",
            // the email-address type per its field comment, so a request built without setAddrType
            // goes out with that type.
            jsonObject.put("addrType", addrType == null ? "3" : addrType);
            jsonObject.put("addr", addr == null ? "" : addr);
            jsonObject.put("ids", ids == null ? "" : ids);

            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getIds() {
        return ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDoorIds(String doorIds) {
        this.doorIds = doorIds;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDoorIds() {
        return doorIds;
    }

    public String getOwner() {
        return owner;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getRemark() {
        return remark;
    }

    public String getAddrType() {
        return addrType;
    }

    public String getAddr() {
        return addr;
    }
}
