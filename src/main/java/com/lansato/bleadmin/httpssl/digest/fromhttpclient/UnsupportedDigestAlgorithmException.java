package com.lansato.bleadmin.httpssl.digest.fromhttpclient;

/**
 * Thrown when a digest algorithm is not supported.
 */
@SuppressWarnings("SerializableIsSerializableWithoutSerialVersionUID")
public class UnsupportedDigestAlgorithmException extends IllegalStateException {

    /**
     * As an IllegalStateException it is unchecked, so callers are not forced to catch it.
     */
    @SuppressWarnings("unused")
    public UnsupportedDigestAlgorithmException(final String s) {
        super(s);
    }
}
