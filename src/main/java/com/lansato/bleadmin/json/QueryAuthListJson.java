/*
 * Holds the credentials, paging values and filters of an authorization query as strings. getJson
 * writes them into one flat JSON object with thirteen keys. The reply to this query is read by
 * QueryAuthListResponseJson.
 */
package com.lansato.bleadmin.json;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryAuthListJson {
    private String username;
    private String password;
    /**
     * page and rows are sent as JSON strings, so a page number is given as text, for example "2".
     */
    private String page;
    private String rows;
    private String authName;
    private String doorId;
    private String ownerUsername;
    private String ownerName;
    /**
     * Sent under the key addrType with a capital T.
     */
    private String addrType;
    private String addr;
    /**
     * A string here, while the rows in the response carry status as an int.
     */
    private String status;
    /**
     * startTime and endTime are strings and are sent exactly as given. The response reads its
     * times as long epoch milliseconds.
     */
    private String startTime;
    private String endTime;

    /**
     * Each field is sent under its own name. Nulls become empty strings. Returns null only if a
     * put fails.
     */
    public JSONObject getJson() {
        try {
            // A new object is built on each call, so setters called afterwards do not touch a JSON
            // already returned.
            JSONObject jsonObject = new JSONObject();
            // All thirteen keys are always written. Each filter left unset reaches the server as
            // an empty string, not as a missing key.
            jsonObject.put("username", username == null ? "" : username);
            jsonObject.put("password", password == null ? "" : password);
            jsonObject.put("page", page == null ? "" : page);
            jsonObject.put("rows", rows == null ? "" : rows);
            jsonObject.put("authName", authName == null ? "" : authName);
            jsonObject.put("doorId", doorId == null ? "" : doorId);
            jsonObject.put("ownerUsername", ownerUsername == null ? "" : ownerUsername);
            jsonObject.put("ownerName", ownerName == null ? "" : ownerName);
            // The key is addrType here, while QueryListJson writes addrtype in lower case.
            jsonObject.put("addrType", addrType == null ? "" : addrType);
            jsonObject.put("addr", addr == null ? "" : addr);
            jsonObject.put("status", status == null ? "" : status);
            jsonObject.put("startTime", startTime == null ? "" : startTime);
            jsonObject.put("endTime", endTime == null ? "" : endTime);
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

    public void setPage(String page) {
        this.page = page;
    }

    public void setRows(String rows) {
        this.rows = rows;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    public void setDoorId(String doorId) {
        this.doorId = doorId;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
