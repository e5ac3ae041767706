/*
 * Holds the credentials, paging values and filters of a list request as strings. getJson writes
 * them into one flat JSON object with eleven keys.
 */
package com.lansato.bleadmin.json;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryListJson {
    private String username;
    private String password;
    private String name;
    /**
     * page and rows go out as JSON strings. For example, setRows("10") is sent as "10", not as the
     * number 10.
     */
    private String page;
    private String rows;
    private String doorId;
    /**
     * Sent under addrtype in lower case, unlike addrType in QueryAuthListJson.
     */
    private String addrtype;
    private String addr;
    private String gname;
    private String sn;
    /**
     * Sent under gsMac, while DoorPartListResponseJson reads a door's value from gs_mac.
     */
    private String gsMac;

    /**
     * Each field is sent under its own name. Nulls become empty strings. Returns null only if a
     * put fails.
     */
    public JSONObject getJson() {
        try {
            // A new object is built on each call, so later setter calls never change a JSON
            // already returned.
            JSONObject jsonObject = new JSONObject();
            // All eleven keys are always written. Any filter left unset reaches the server as an
            // empty string.
            jsonObject.put("username", username == null ? "" : username);
            jsonObject.put("password", password == null ? "" : password);
            jsonObject.put("name", name == null ? "" : name);
            jsonObject.put("page", page == null ? "" : page);
            jsonObject.put("rows", rows == null ? "" : rows);
            jsonObject.put("doorId", doorId == null ? "" : doorId);
            jsonObject.put("addrtype", addrtype == null ? "" : addrtype);
            jsonObject.put("addr", addr == null ? "" : addr);
            jsonObject.put("gname", gname == null ? "" : gname);
            jsonObject.put("sn", sn == null ? "" : sn);
            jsonObject.put("gsMac", gsMac == null ? "" : gsMac);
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

    public void setName(String name) {
        this.name = name;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setRows(String rows) {
        this.rows = rows;
    }

    public void setDoorId(String doorId) {
        this.doorId = doorId;
    }

    public void setAddrtype(String addrtype) {
        this.addrtype = addrtype;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setGname(String gname) {
        this.gname = gname;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setGsMac(String gsMac) {
        this.gsMac = gsMac;
    }
}
