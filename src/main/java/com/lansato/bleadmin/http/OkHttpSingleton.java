/*
 * Creates one OkHttpClient the first time it is asked for, then hands that same client to every
 * caller. Requests therefore share its connection pool and settings.
 */
package com.lansato.bleadmin.http;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient every request goes through.
 */
public class OkHttpSingleton {
    private static OkHttpSingleton okHttpSingleton;
    private OkHttpClient client;

    private OkHttpSingleton() {
        client = new OkHttpClient();
    }

    /**
     * synchronized so that two threads calling at the same moment cannot each create an instance.
     */
    public static synchronized OkHttpSingleton getOkHttpSingleton() {
        if (okHttpSingleton == null) {
            okHttpSingleton = new OkHttpSingleton();
        }
        return okHttpSingleton;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
