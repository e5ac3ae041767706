/*
 * Builds the JSON body of a password-retrieval request from a user name, a new password and a
 * verification code, each given through its setter. Nothing is checked here.
 */
package com.lansato.bleadmin.json;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePasswordJson {
    private String userName;
    private String password;
    private String verification;

    /**
     * Each field is sent under its own name. Nulls become empty strings. Returns null only if a
     * put fails.
     */
    public JSONObject getJson() {
        try {
            // Each call builds a fresh object, so a body already returned does not change when a
            // setter runs later.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userName", userName == null ? "" : userName);
            jsonObject.put("password", password == null ? "" : password);
            jsonObject.put("verification", verification == null ? "" : verification);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVerification(String verification) {
        this.verification = verification;
    }
}
