/*
 * Reads the whole response body into a String. WRTCallback closes the response after parse
 * returns.
 */
package com.lansato.bleadmin.http;

import java.io.IOException;

import okhttp3.Response;

/**
 * The response body as text.
 */
public class StringParser implements Parser<String> {

    @Override
    public String parse(Response response) throws IOException {
        return response.body().string();
    }
}
