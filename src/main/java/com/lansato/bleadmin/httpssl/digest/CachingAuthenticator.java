package com.lansato.bleadmin.httpssl.digest;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;

/**
 * Interface that enables doing proper digests authentication.
 */
public interface CachingAuthenticator extends Authenticator {
    /**
     * Authenticate with state. When server request digest authentication, client
     * should generate authentication information according to information given
     * by server, but, when reauthentication take place, client should use same
     * info challenged by server for first time, even though this piece of
     * information is stale. Otherwise, server will refuse client and reply with
     * another stale=true. So, logically, we need an internal cache to map some
     * criteria for current request to its initial authentication information.
     * In OkHttp, this cache could be interpreted as info carried in response.
     * <p/>
     * And additionaly, this method will generate right authentication info for
     * the request took as parameter.
     */
    Request authenticateWithState(Request request) throws IOException;
}
