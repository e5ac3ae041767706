package com.lansato.bleadmin.httpssl.digest.fromhttpclient;

/**
 * A name-value pair of an auth parameter.
 */
public interface NameValuePair {
    /**
     * Name of the auth parameter; getValue holds its text.
     */
    String getName();

    String getValue();
}
