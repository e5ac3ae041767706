/*
 * Reads a device-ID reply into a status code and a description; the field comment lists 0 as
 * success and the negative codes as failures.
 */
package com.lansato.bleadmin.json;

import org.json.JSONObject;

public class SetDeviceIDResponseJson {
    private int status; //状态码 0 成功，-1 失败，-2 为已经存在，-3 表示操作失败
    private String result; //描述

    public int getStatus() {
        return status;
    }

    public String getResult() {
        return result;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Returns null for a null input, and also when "status" or "result" is missing or "status" is
     * not a number. A null return therefore can't be told apart from an absent body.
     */
    public static SetDeviceIDResponseJson parse(JSONObject jsonObject) {
        SetDeviceIDResponseJson reponseJson = null;
        if (jsonObject != null) {
            try {
                reponseJson = new SetDeviceIDResponseJson();
                reponseJson.setStatus(jsonObject.getInt("status"));
                reponseJson.setResult(jsonObject.getString("result"));
            } catch (Exception e) {
                reponseJson = null;
                e.printStackTrace();
            }
        }
        return reponseJson;
    }
}
