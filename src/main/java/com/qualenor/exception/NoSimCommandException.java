/*
 * Signals that receiving SIM commands failed, using a fixed message and the inherited code.
 */
package com.qualenor.exception;

public class NoSimCommandException extends QualeNorException {
    @Override
    public String getMessage() {
        return "SIM commands receiving failed!!";
    }

    private static final long serialVersionUID = -2122812267580046026L;

}
