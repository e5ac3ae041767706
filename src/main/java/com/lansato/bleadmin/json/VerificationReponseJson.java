package com.lansato.bleadmin.json;

import org.json.JSONObject;

public class VerificationReponseJson {
    private int status;
    private String result;

    /**
     * Returns null for null input, or when status or result is missing or mistyped.
     */
    public static VerificationReponseJson parse(JSONObject jsonObject) {
        // Starting at null lets a null input fall straight through to the return.
        VerificationReponseJson reponseJson = null;
        if (jsonObject != null) {
            try {
                reponseJson = new VerificationReponseJson();
                reponseJson.setStatus(jsonObject.getInt("status"));
                reponseJson.setResult(jsonObject.getString("result"));
            } catch (Exception e) {
                // Drops the half-filled object when getString fails after status was already set,
                // so callers never see a status without a result.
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
