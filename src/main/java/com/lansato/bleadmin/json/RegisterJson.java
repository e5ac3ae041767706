/*
 * Holds the registration form's values, set one by one through the setters, and turns them into a
 * request body through getJson. No field is validated or required here.
 */
package com.lansato.bleadmin.json;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterJson {
    private String email;
    private String password;
    private String name;
    private String phone;
    private String address;
    /**
     * getJson writes this field under a key spelled the same way, so changing the spelling here
     * alone does not change what is sent.
     */
    private String verfiy;

    /**
     * Each field is sent under its own name. Nulls become empty strings. Returns null only if a
     * put fails.
     */
    public JSONObject getJson() {
        try {
            // Each call builds a new object, so setter calls made later do not alter a body
            // already returned.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("email", email == null ? "" : email);
            jsonObject.put("password", password == null ? "" : password);
            jsonObject.put("name", name == null ? "" : name);
            jsonObject.put("phone", phone == null ? "" : phone);
            jsonObject.put("address", address == null ? "" : address);
            jsonObject.put("verfiy", verfiy == null ? "" : verfiy);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setVerfiy(String verfiy) {
        this.verfiy = verfiy;
    }
}
