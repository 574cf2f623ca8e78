/*
 * Signals a failed SIM connection through a fixed message and the inherited code.
 */
package com.qualenor.exception;

public class SimConnectException extends QualeNorException {
    @Override
    public String getMessage() {
        return "SIM connection failed!!";
    }

    private static final long serialVersionUID = -4536868844207267488L;
}
