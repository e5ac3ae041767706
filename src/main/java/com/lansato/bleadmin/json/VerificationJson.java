/*
 * Builds a two-key JSONObject for a verification request from the telephone and verfiyType fields,
 * sending "" for either when unset.
 */
package com.lansato.bleadmin.json;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationJson {
    private String telephone;
    private String verfiyType;

    /**
     * Returns null if a put throws JSONException. The class has no getters, so the fields are read
     * only here.
     */
    public JSONObject getJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("email", telephone == null ? "" : telephone);
            jsonObject.put("verifyType", verfiyType == null ? "" : verfiyType);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setVerfiyType(String verfiyType) {
        this.verfiyType = verfiyType;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }
}
