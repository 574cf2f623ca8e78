/*
 * Signals that the server returned nothing, with a fixed message and the base "00" code.
 */
package com.qualenor.exception;

public class NoResponseException extends QualeNorException {
    @Override
    public String getMessage() {
        return "Server return no response!!";
    }

    private static final long serialVersionUID = -4335010530980163376L;

}
