/*
 * Collects a username, a password and a serial number through setters. getJson then turns them
 * into the JSON body of a request.
 */
package com.lansato.bleadmin.json;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAuthJson {
    private String username;
    private String password;
    private String serialNumber;

    /**
     * Each field is sent under its own name. Nulls become empty strings. Returns null only if a
     * put fails.
     */
    public JSONObject getJson() {
        try {
            // A new object is built on each call. Changing a setter later never alters a JSON that
            // was already returned.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username == null ? "" : username);
            jsonObject.put("password", password == null ? "" : password);
            // All three keys are always written. The server sees an empty string for an unset
            // field, not a missing key.
            jsonObject.put("serialNumber", serialNumber == null ? "" : serialNumber);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only from the catch, after the stack trace has been printed.
        return null;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
