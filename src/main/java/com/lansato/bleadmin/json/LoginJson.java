/*
 * Packs a username and password into a two-key JSONObject, using "" for either one left unset.
 */
package com.lansato.bleadmin.json;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginJson {
    private String username;
    private String password;

    /**
     * Builds a fresh object on each call, so later setter calls affect only later results. Returns
     * null if a put throws JSONException.
     */
    public JSONObject getJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username == null ? "" : username);
            jsonObject.put("password", password == null ? "" : password);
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

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
