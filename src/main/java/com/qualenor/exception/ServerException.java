/*
 * Wraps a ServerResponse and uses the response's desc as its message. Without a response the
 * message is null, unlike the base class's empty string.
 */
package com.qualenor.exception;

import com.qualenor.struct.ServerResponse;

public class ServerException extends QualeNorException {
    public ServerException(ServerResponse r) {
        response = r;
    }

    public ServerResponse getResponse() {
        return response;
    }

    @Override
    public String getMessage() {
        return response != null ? response.desc : null;
    }

    private ServerResponse response;

    private static final long serialVersionUID = 4772253951495543302L;
}
