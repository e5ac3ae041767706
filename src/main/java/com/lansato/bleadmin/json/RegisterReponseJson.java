/*
 * Reads a registration reply of the form {status: int, result: string} through the static parse.
 * Callers then read getStatus; result is stored but has no getter here.
 */
package com.lansato.bleadmin.json;

import org.json.JSONObject;

public class RegisterReponseJson {
    private int status;
    private String result;

    /**
     * Returns null for null input, or when status or result is missing or mistyped.
     */
    public static RegisterReponseJson parse(JSONObject jsonObject) {
        // Starting at null lets a null input fall straight through to the return.
        RegisterReponseJson reponseJson = null;
        if (jsonObject != null) {
            try {
                reponseJson = new RegisterReponseJson();
                reponseJson.setStatus(jsonObject.getInt("status"));
                reponseJson.setResult(jsonObject.getString("result"));
            } catch (Exception e) {
                // Drops the half-filled object when getString fails after status was already set.
                reponseJson = null;
                e.printStackTrace();
            }
        }
        return reponseJson;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
