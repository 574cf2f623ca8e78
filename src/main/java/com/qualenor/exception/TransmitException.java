/*
 * Takes another exception's message as its own, or that exception's toString when the message is
 * null.
 */
package com.qualenor.exception;

public class TransmitException extends QualeNorException {
    public TransmitException(Exception e) {
        super(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    private static final long serialVersionUID = -2544120500973656490L;
}
