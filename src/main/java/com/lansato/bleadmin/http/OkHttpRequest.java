/*
 * Holds a method code, a URL and a JSON object, and turns them into an okhttp3 Request. The JSON
 * text goes in as a UTF-8 application/json body.
 */
package com.lansato.bleadmin.http;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A request to url with json as its body. method: 1 POST, 2 PUT, 3 DELETE.
 */
public class OkHttpRequest {
    /**
     * Content type given to every body built here, whatever the method.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private int method;
    private String url;
    private JSONObject json;

    public OkHttpRequest(int method, String url, JSONObject json) {
        this.method = method;
        this.url = url;
        this.json = json;
    }

    public Request getRequest() {
        // The body is built before the method is chosen, so POST, PUT and DELETE all carry the
        // same JSON text. json must not be null, since toString is called on it.
        RequestBody body = RequestBody.create(JSON, json.toString());
        Request.Builder builder = new Request.Builder().url(url);
        switch (method) {
            case 2:
                builder.put(body);
                break;
            case 3:
                builder.delete(body);
                break;
            // Any code other than 2 or 3 sends a POST. That covers 1, and also 0, negatives and
            // unknown values.
            default:
                builder.post(body);
                break;
        }
        return builder.build();
    }
}
