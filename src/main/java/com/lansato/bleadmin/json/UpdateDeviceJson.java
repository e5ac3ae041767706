/*
 * Wraps an account's username and password and a list of UpdateDeviceBean records into one
 * JSONObject, with the records under "devices" as an array in list order.
 */
package com.lansato.bleadmin.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDeviceJson {
    private String username;
    private String password;
    /**
     * Starts empty, so getJson sends an empty "devices" array until a list is set. The setter
     * keeps the caller's list itself, so later changes to that list show up in the next getJson.
     * The list must not be null, since getJson iterates it without a check.
     */
    private ArrayList<UpdateDeviceBean> updateDeviceBeen = new ArrayList<>();

    public JSONObject getJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username == null ? "" : username);
            jsonObject.put("password", password == null ? "" : password);
            JSONArray jsonArray = new JSONArray();

            // Bean values are put as they are, with no "" default, and org.json drops a key whose
            // value is null. An unset mac therefore means that entry has no "mac" key at all.
            // addrType is the exception: + "" turns it into text, so 2 goes out as "2".
            for (UpdateDeviceBean updateDeviceBean : updateDeviceBeen) {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("mac", updateDeviceBean.getMac());
                jsonObject1.put("doorId", updateDeviceBean.getDoorId());
                jsonObject1.put("doorKey", updateDeviceBean.getDoorKey());
                jsonObject1.put("bluetoothKey", updateDeviceBean.getBluetoothKey());
                jsonObject1.put("sha1", updateDeviceBean.getSha1());
                jsonObject1.put("note", updateDeviceBean.getNote());
                jsonObject1.put("name", updateDeviceBean.getName());
                jsonObject1.put("addrType", updateDeviceBean.getAddrType() + "");
                jsonObject1.put("addr", updateDeviceBean.getAddr());
                jsonObject1.put("gs_mac", updateDeviceBean.getGsMac());
                jsonObject1.put("sn", updateDeviceBean.getSn());
                jsonArray.put(jsonObject1);
            }

            jsonObject.put("devices", jsonArray);

            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUpdateDeviceBeen(ArrayList<UpdateDeviceBean> updateDeviceBeen) {
        this.updateDeviceBeen = updateDeviceBeen;
    }
}
