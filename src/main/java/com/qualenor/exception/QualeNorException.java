/*
 * Base of the package's exceptions: it stores an optional message, returns "" when none was given,
 * and reports "00" unless a subclass overrides getCode.
 */
package com.qualenor.exception;

public class QualeNorException extends Exception {
    public QualeNorException() {

    }

    public String getMessage() {
        if (message == null)
            return "";

        return message;
    }

    public QualeNorException(String message) {
        this.message = message;
    }

    public String getCode() {
        return "00";
    }

    private static final long serialVersionUID = -3556972074788421841L;
    private String message;
}
