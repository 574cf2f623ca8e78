/*
 * Carries a result code from a failed operation: getCode returns it, or the base "00" when null,
 * and the message is fixed.
 */
package com.qualenor.exception;

public class BadResultException extends QualeNorException {
    public BadResultException(String result) {
        this.result = result;
    }

    @Override
    public String getCode() {
        return this.result == null ? super.getCode() : result;
    }

    @Override
    public String getMessage() {
        return "Bad result!!";
    }

    private String result;

    private static final long serialVersionUID = 8349057592532224763L;
}
