/*
 * Reads the reply to a device update. It keeps the status, the result text and the door ids listed
 * as succeeded, but only the counts of the used and existed entries.
 */
package com.lansato.bleadmin.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateDeviceResponseJson {
//    {"status":0,"result":"aaa",
//            "data":{"succeed":["724664","465423","465423"],"used":[],"existed":[]}}

    private int existedLength;
    private int usedLength;

    private ArrayList<String> doorIds = new ArrayList<>();

    private int status;
    private String result;

    /**
     * status, result, data and all three of its arrays must be present. If any is missing, the
     * catch discards the object and null comes back, as it does for a null input. For the sample
     * in the class comment, doorIds gets "724664", "465423", "465423" in order, duplicates kept,
     * and both counts are 0.
     */
    public static UpdateDeviceResponseJson parse(JSONObject jsonObject) {
        UpdateDeviceResponseJson reponseJson = null;
        if (jsonObject != null) {
            try {
                reponseJson = new UpdateDeviceResponseJson();
                reponseJson.setStatus(jsonObject.getInt("status"));
                reponseJson.setResult(jsonObject.getString("result"));
                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray succeedJson = data.getJSONArray("succeed");
                JSONArray usedJson = data.getJSONArray("used");
                JSONArray existedJson = data.getJSONArray("existed");
                ArrayList<String> doorIds = new ArrayList<>();
                for (int i = 0; i < succeedJson.length(); i++) {
                    doorIds.add(succeedJson.getString(i));
                }
                // The used and existed arrays are only counted and their ids are dropped, so
                // callers can tell how many entries fell into each but not which ones.
                reponseJson.setExistedLength(existedJson.length());
                reponseJson.setUsedLength(usedJson.length());
                reponseJson.setDoorIds(doorIds);
            } catch (Exception e) {
                reponseJson = null;
                e.printStackTrace();
            }
        }
        return reponseJson;
    }

    public int getExistedLength() {
        return existedLength;
    }

    public void setExistedLength(int existedLength) {
        this.existedLength = existedLength;
    }

    public int getUsedLength() {
        return usedLength;
    }

    public void setUsedLength(int usedLength) {
        this.usedLength = usedLength;
    }

    public ArrayList<String> getDoorIds() {
        return doorIds;
    }

    public void setDoorIds(ArrayList<String> doorIds) {
        this.doorIds = doorIds;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
