/*
 * Signals a missing value with a fixed message; the code stays the inherited "00".
 */
package com.qualenor.exception;

public class NoValueException extends QualeNorException {
    @Override
    public String getMessage() {
        return "No value!!";
    }

    private static final long serialVersionUID = 8349057592532224763L;
}
