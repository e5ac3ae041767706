package com.lansato.bleadmin.http;

import java.io.IOException;

import okhttp3.Response;

/**
 * Turns a response into what WRTCallback hands to onResponse.
 */
public interface Parser<T> {
    T parse(Response response) throws IOException;
}
