/*
 * Builds the JSONObject for a password change: the current credentials under "username" and
 * "password" plus the replacement under "newpwd", each sent as "" when unset.
 */
package com.lansato.bleadmin.json;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPassJson {
    private String username;
    private String password;
    private String newpwd;

    /**
     * Nothing here compares newpwd with password or checks its length, and an unset newpwd goes
     * out as an empty string. Returns null if a put throws JSONException.
     */
    public JSONObject getJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username == null ? "" : username);
            jsonObject.put("password", password == null ? "" : password);
            jsonObject.put("newpwd", newpwd == null ? "" : newpwd);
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

    public void setNewpwd(String newpwd) {
        this.newpwd = newpwd;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getNewpwd() {
        return newpwd;
    }
}
