/*
 * Holds the credentials, the paging values and a name filter for a list request. getJson turns
 * them into one flat JSON object with five keys.
 */
package com.lansato.bleadmin.json;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorPartListJson {
    private String username;
    private String password;
    /**
     * page and rows are strings and go out as JSON strings, not numbers. For example, setPage("1")
     * is sent as "1", with the quotes.
     */
    private String page;
    private String rows;
    private String name;

    /**
     * Each field is sent under its own name. Nulls become empty strings. Returns null only if a
     * put fails.
     */
    public JSONObject getJson() {
        try {
            // A new object is built on each call, so setters called afterwards do not change a
            // JSON already returned.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username == null ? "" : username);
            jsonObject.put("password", password == null ? "" : password);
            jsonObject.put("page", page == null ? "" : page);
            jsonObject.put("rows", rows == null ? "" : rows);
            // Every key is written even when unset. An unset name filter reaches the server as an
            // empty string.
            jsonObject.put("name", name == null ? "" : name);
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

    public void setPage(String page) {
        this.page = page;
    }

    public void setRows(String rows) {
        this.rows = rows;
    }

    public void setName(String name) {
        this.name = name;
    }
}
